/*
 * Binds one chat to the block toggle callback, passing the whole item on click.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowToggleBlock(
    private val onToggleBlock: (ChatItem) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onToggleBlock(chat)
    }
}
