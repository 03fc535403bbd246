/*
 * Maps one chat to a lazy sequence that pairs each of its messages with the chat's id.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage

internal object NewestInMessages : (ChatItem) -> Sequence<Pair<String, ChatMessage>> {
    override fun invoke(chat: ChatItem): Sequence<Pair<String, ChatMessage>> {
        return chat.messages.asSequence().map { chat.id to it }
    }
}
