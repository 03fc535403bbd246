/*
 * Sends an emoji reaction to a message. The action menu closes immediately and the request runs in
 * a launched coroutine, so invoke never waits for the result.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage

internal class ReactMessageAction(private val actionMsg: ChatMessage, private val scope: CoroutineScope,
        private val messageAction: MutableState<ChatMessage?>,
        private val controller: ChatController,
        private val activeChat: ChatItem, private val emoji: String,
        private val error: MutableState<String?>
) {
        operator fun invoke() {
            val id = actionMsg.id
            messageAction.value = null
            scope.launch {
                val result = controller.react(activeChat.id, id, emoji)
                // Only failures reach the UI; a successful reaction sets no hint and changes no
                // state here.
                if (result is ApiResult.Err) {
                    error.value = result.message
                }
            }
        }
    }
