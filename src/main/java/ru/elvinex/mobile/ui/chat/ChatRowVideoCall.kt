/*
 * Binds one chat to the video call callback, passing the whole chat on click.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowVideoCall(
    private val onVideoCallChat: (ChatItem) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onVideoCallChat(chat)
    }
}
