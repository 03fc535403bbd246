/*
 * Binds one chat to the delete callback, passing the whole chat item on click.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowDelete(
    private val onDeleteChat: (ChatItem) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onDeleteChat(chat)
    }
}
