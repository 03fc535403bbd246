/*
 * Binds one chat to the call callback, so a tap reports which chat it came from.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowCall(
    private val onCallChat: (ChatItem) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onCallChat(chat)
    }
}
