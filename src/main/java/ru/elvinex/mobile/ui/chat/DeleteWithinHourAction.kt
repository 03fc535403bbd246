package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage

/**
 * Same as DeleteMessageForMeAction but with a delay; only this variant reports success, through
 * actionHint.
 */
internal fun DeleteWithinHourAction(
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
        // The menu closes before the request is sent.
        messageAction.value = null
        scope.launch {
            // Message is kept for 3600 seconds before removal
            when (val result = controller.deleteMessage(activeChat.id, id, false, 3600)) {
                is ApiResult.Ok -> actionHint.value = "Удалится через 1 ч"
                is ApiResult.Err -> error.value = result.message
            }
        }
    }
}
