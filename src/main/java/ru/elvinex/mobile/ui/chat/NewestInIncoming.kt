/*
 * Filter that keeps a chat-id/message pair only when its message has dir "in" and is not a system
 * message.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatMessage

internal object NewestInIncoming : (Pair<String, ChatMessage>) -> Boolean {
    override fun invoke(pair: Pair<String, ChatMessage>): Boolean {
        val message = pair.second
        return message.dir == "in" && !message.system
    }
}
