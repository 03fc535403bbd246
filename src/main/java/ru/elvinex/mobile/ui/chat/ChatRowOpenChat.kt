/*
 * Binds one chat to the open callback, passing only the chat's id on click.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowOpenChat(
    private val onOpenChat: (String) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(chat.id)
    }
}
