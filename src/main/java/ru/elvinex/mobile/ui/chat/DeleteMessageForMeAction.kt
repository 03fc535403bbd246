/*
 * Builds a click handler that deletes the chosen message only on this side. The handler clears
 * messageAction, then launches a controller delete and reports failures through error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage

internal fun DeleteMessageForMeAction(
    actionMsg: ChatMessage,
    scope: CoroutineScope,
    messageAction: MutableState<ChatMessage?>,
    controller: ChatController,
    activeChat: ChatItem,
    actionHint: MutableState<String?>,
    error: MutableState<String?>
): () -> Unit {
    return {
        val id = actionMsg.id
        messageAction.value = null
        scope.launch {
            // The third argument is false whatever the message direction, whereas
            // DeleteMessageAction passes true for outgoing messages.
            val result = controller.deleteMessage(activeChat.id, id, false)
            if (result is ApiResult.Err) {
                error.value = result.message
            }
        }
    }
}
