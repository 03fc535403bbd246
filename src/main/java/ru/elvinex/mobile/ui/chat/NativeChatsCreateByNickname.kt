/*
 * Creates a chat from a nickname. On success it hides the new-chat dialog and sets the id of the
 * chat to open; otherwise it stores the error message.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController

internal class NativeChatsCreateByNickname(private val controller: ChatController, private val nick: String,
        private val showNewChat: MutableState<Boolean>,
        private val openChatId: MutableState<String?>,
        private val error: MutableState<String?>
) {
        /**
         * It suspends and has no operator modifier, so callers name invoke() explicitly from
         * inside a coroutine.
         */
        suspend fun invoke() {
            val result = controller.createByNickname(nick)
            if (result is ApiResult.Ok) {
                showNewChat.value = false
                openChatId.value = result.data.id
            } else if (result is ApiResult.Err) {
                error.value = result.message
            }
        }
    }
