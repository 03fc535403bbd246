/*
 * Fetches a single channel by id, sending the session's email along with it.
 */
package ru.elvinex.mobile.ui.channels

import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession

suspend fun loadChannelRequest(api: ApiClient, user: UserSession, id: String): ApiResult<ChannelItem> {
    return api.getChannel(user.email, id)
}
