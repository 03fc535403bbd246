/*
 * Binds one chat to the peer info callback, passing the whole chat item when invoked.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatItem

internal class ChatRowOpenPeerInfo(
    private val onOpenPeerInfo: (ChatItem) -> Unit,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        onOpenPeerInfo(chat)
    }
}
