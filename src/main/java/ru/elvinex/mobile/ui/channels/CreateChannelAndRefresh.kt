/*
 * Creates a channel and updates the channel screen state. The parent id is read once before the
 * request, so a change during the request cannot alter which node gets expanded. On success the
 * create dialog closes, the parent node is expanded, the pending parent is reset and the new
 * channel opens. On failure only the error message is set.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession

suspend fun createChannelAndRefresh(createParentId: MutableState<String?>, api: ApiClient, user: UserSession, title: String, description: String, personal: Boolean, indexed: Boolean, writePolicy: String, createParentScope: MutableState<String>, showCreate: MutableState<Boolean>, expandedIds: MutableState<Set<String>>, channels: MutableState<List<ChannelItem>>, openId: MutableState<String?>, openChannel: MutableState<ChannelItem?>, scope: CoroutineScope, loading: MutableState<Boolean>, search: MutableState<String>, scopeFilter: MutableState<String>, error: MutableState<String?>) {
    val parent = createParentId.value
    val result = withContext(Dispatchers.IO) {
        createChannelRequest(api, user, title, description, parent, personal, indexed, writePolicy, createParentScope)
    }
    if (result is ApiResult.Ok) {
        showCreate.value = false
        if (parent != null && !parent.isBlank()) {
            expandedIds.value = expandedIds.value + parent
        }
        createParentId.value = null
        // An empty returned list leaves the current list in place rather than wiping it.
        if (!result.data.channels.isEmpty()) channels.value = result.data.channels
        val created = result.data.channel
        if (created != null) {
            openId.value = created.id
            openChannel.value = created
        } else {
            // When the reply has no created channel, the list is fetched again through reloadList.
            reloadList(scope, channels, loading, api, user, search, scopeFilter, error)
        }
    } else if (result is ApiResult.Err) {
        error.value = result.message
    }
}
