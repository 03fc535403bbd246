/*
 * Asks the chat controller to cancel a message's pending auto-delete timer, then reports the
 * outcome through one of two shared UI states; it suspends, so callers run it inside a coroutine.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class DeleteTimerCancelAction(
        private val controller: ChatController, private val activeChat: ChatItem,
        private val id: String,
        private val actionHint: MutableState<String?>, private val error: MutableState<String?>) {
        suspend operator fun invoke() {
            // Cancels a scheduled deletion instead of deleting the message
            val result = controller.deleteMessage(activeChat.id, id,
                    forPeer = false, cancelAutoDelete = true)
            // Success shows a confirmation hint, and an error copies its message into the error
            // state; any other result type leaves both states untouched.
            if (result is ApiResult.Ok) {
                actionHint.value = "Таймер удаления отменён"
            } else if (result is ApiResult.Err) {
                error.value = result.message
            }
        }
    }
