/*
 * Deletes the given channel on the IO dispatcher. On success the returned list replaces the
 * channel list, and both the open id and the open channel are cleared so the deleted channel no
 * longer stays shown. On failure only the error message is set.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession

suspend fun deleteChannelAndRefresh(api: ApiClient, user: UserSession, detail: ChannelItem, channels: MutableState<List<ChannelItem>>, openId: MutableState<String?>, openChannel: MutableState<ChannelItem?>, error: MutableState<String?>) {
    val result = withContext(Dispatchers.IO) {
        deleteChannelRequest(api, user, detail)
    }
    if (result is ApiResult.Ok) {
        channels.value = result.data
        openId.value = null
        openChannel.value = null
    } else if (result is ApiResult.Err) {
        error.value = result.message
    }
}
