/*
 * Adds a member by email to the open channel, running the request on the IO dispatcher. On success
 * the add-member dialog closes, the open channel becomes the copy the server returns and any
 * earlier error clears; on failure only the error text is set.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession

suspend fun addMemberAndRefresh(api: ApiClient, user: UserSession, memberEmail: String, openChannel: MutableState<ChannelItem?>, showAddMember: MutableState<Boolean>, error: MutableState<String?>) {
    val result = withContext(Dispatchers.IO) {
        addMemberRequest(api, user, memberEmail, openChannel)
    }
    if (result is ApiResult.Ok) {
        showAddMember.value = false
        openChannel.value = result.data
        error.value = null
    } else if (result is ApiResult.Err) {
        error.value = result.message
    }
}
