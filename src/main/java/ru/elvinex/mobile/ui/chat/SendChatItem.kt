package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

/**
 * Sends the messages still waiting in the outbox again. Those of this chat that stay pending
 * afterwards are reported through error.
 */
internal suspend fun sendChatItem(controller: ChatController, chat: ChatItem, error: MutableState<String?>) {
    controller.flushOutboxToServer()
    if (controller.chatById(chat.id)?.messages?.any { it.status == "pending" } == true) {
        error.value = "Не все сообщения отправлены"
    }
}
