/*
 * Returns each row's key from the chat at that index; Compose requires keys to be unique.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatListKeyLookup(
    private val key: (ChatItem) -> Any,
    private val items: List<ChatItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
