/*
 * Sends text to the chat in a coroutine on the given scope, sets the sending flag while the send
 * runs, and stores any error message.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class SendTextAction(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val chat: ChatItem,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        scope.launch {
            sending.value = true
            val result = controller.sendText(chat.id, text)
            // Only errors are written, so a successful send leaves any earlier error value in
            // place.
            if (result is ApiResult.Err) {
                error.value = result.message
            }
            sending.value = false
        }
    }
}
