/*
 * Binds one chat to the hide-online toggle callback, passing the whole chat item when invoked.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowToggleHideOnline(
    private val onToggleHideOnline: (ChatItem) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onToggleHideOnline(chat)
    }
}
