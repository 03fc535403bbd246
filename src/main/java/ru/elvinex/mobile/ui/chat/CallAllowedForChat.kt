package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.widget.Toast
import ru.elvinex.mobile.data.ChatItem

// Until the call pieces join the build: the same gate as theirs, so the chat pane compiles alone.

/**
 * Звонки идут через сокет сервера, поэтому с узлом mesh (адрес @local) позвонить нельзя.
 */
internal fun callAllowedForChat(chat: ChatItem, context: Context): Boolean {
    val peer = chat.peerEmail.trim().lowercase()
    if (peer.isNotBlank() && !peer.endsWith("@local")) return true
    Toast.makeText(context, "Звонки доступны только через сервер", Toast.LENGTH_SHORT).show()
    return false
}
