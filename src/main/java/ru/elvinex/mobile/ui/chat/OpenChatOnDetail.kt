/*
 * Suspends while the controller opens the given chat by its id, so callers need a coroutine to
 * invoke it.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class OpenChatOnDetail(
    private val controller: ChatController,
    private val chat: ChatItem,
) {
    suspend operator fun invoke() {
        controller.openChat(chat.id)
    }
}
