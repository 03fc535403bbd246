/*
 * Fetches the signed-in user's channel list, passing the current search text and scope filter from
 * Compose state to the API client.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession

/**
 * Both state values are read once at call time, so later edits don't change a request already
 * sent.
 */
suspend fun loadChannelList(
    api: ApiClient,
    user: UserSession,
    search: MutableState<String>,
    scopeFilter: MutableState<String>,
): ApiResult<List<ChannelItem>> =
    api.listChannels(
        user.email,
        search.value,
        scopeFilter.value,
    )
