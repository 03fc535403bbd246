/*
 * Requests the opposite of the captured chat's blockedIncoming, so false sends true, and the
 * outcome depends on how current the given ChatItem is. Only a failure sets error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class ToggleBlockedIncoming(
    private val controller: ChatController,
    private val chat: ChatItem,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        when (val result = controller.setBlocked(chat.id, !chat.blockedIncoming)) {
            is ApiResult.Err -> error.value = result.message
            is ApiResult.Ok -> Unit
        }
    }
}
