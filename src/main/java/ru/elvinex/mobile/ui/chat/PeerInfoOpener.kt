package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatItem

/** Writes the selected chat to [peerInfoChat] so its peer info is shown. */
internal class PeerInfoOpener(
    private val peerInfoChat: MutableState<ChatItem?>,
) : (ChatItem) -> Unit {
    override fun invoke(chat: ChatItem) {
        // Replaces whichever chat's peer info was set before.
        peerInfoChat.value = chat
    }
}
