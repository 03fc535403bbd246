/*
 * Turns sending a chat item into a plain callback: each invocation launches a coroutine in the
 * given scope that calls sendChatItem with the shared error state.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class ChatItemSendAction(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val error: MutableState<String?>
) : (ChatItem) -> Unit {
    override fun invoke(chat: ChatItem) {
        scope.launch {
            sendChatItem(controller, chat, error)
        }
    }
}
