/*
 * Forwards typing start and stop to the controller, keyed by the chat's peer email rather than the
 * chat id.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class TypingChanged(
    private val controller: ChatController,
    private val chat: ChatItem,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        controller.emitTyping(chat.peerEmail, active)
    }
}
