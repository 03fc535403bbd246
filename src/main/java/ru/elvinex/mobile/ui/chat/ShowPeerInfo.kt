/*
 * Sets the peer-info state to this chat so that its peer info can be shown.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatItem

internal class ShowPeerInfo(
    private val chat: ChatItem,
    private val peerInfoChat: MutableState<ChatItem?>,
) : () -> Unit {
    override fun invoke() {
        peerInfoChat.value = chat
    }
}
