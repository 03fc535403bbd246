/*
 * Gives Compose each row's content type by applying the type function to the chat at that index.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatListContentTypeLookup(
    private val contentType: (ChatItem) -> Any?,
    private val items: List<ChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
