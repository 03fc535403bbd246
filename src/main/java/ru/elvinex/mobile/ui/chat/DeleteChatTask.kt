package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class DeleteChatTask(
    private val controller: ChatController,
    private val chat: ChatItem,
    private val openChatId: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        // Success clears openChatId if it held the deleted chat; failure leaves it and only sets error.
        when (val result = controller.deleteChat(chat.id)) {
            // A deleted chat can no longer stay open
            is ApiResult.Ok -> if (openChatId.value == chat.id) openChatId.value = null
            is ApiResult.Err -> error.value = result.message
        }
    }
}
