/*
 * Maps a chat to its id, which ChatListContent uses as each row's key.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal object ChatItemIdSelector : (ChatItem) -> Any {
    override fun invoke(chat: ChatItem): Any =
        chat.id
}
