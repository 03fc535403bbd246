/*
 * Builds a click handler that deletes the chosen message in the active chat. The handler clears
 * messageAction, launches the controller delete in scope, and writes any failure message to error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage

internal fun DeleteMessageAction(
    actionMsg: ChatMessage,
    scope: CoroutineScope,
    messageAction: MutableState<ChatMessage?>,
    controller: ChatController,
    activeChat: ChatItem,
    error: MutableState<String?>
): () -> Unit {
    return {
        val id = actionMsg.id
        // Outgoing messages are deleted for the peer as well
        val forPeer = actionMsg.dir == "out"
        // This is cleared before the launch, so the selected message is released at once rather
        // than after the network request completes.
        messageAction.value = null
        scope.launch {
            val result = controller.deleteMessage(activeChat.id, id, forPeer)
            if (result is ApiResult.Err) {
                error.value = result.message
            }
        }
    }
}
