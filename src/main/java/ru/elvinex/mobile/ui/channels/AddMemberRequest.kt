/*
 * Sends the add-member call for the currently open channel's id and the given email.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession

suspend fun addMemberRequest(api: ApiClient, user: UserSession, memberEmail: String, openChannel: MutableState<ChannelItem?>): ApiResult<ChannelItem> {
    // Fails with an exception when no channel is open.
    val item = openChannel.value!!
    return api.addChannelMemberEnsuringContact(user, item.id, memberEmail)
}
