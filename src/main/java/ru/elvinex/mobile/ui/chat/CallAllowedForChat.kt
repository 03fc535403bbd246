package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.widget.Toast
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.NodeIdentityStore

/**
 * Calls go through the server, so a chat needs a server peer: a blank or offline (mesh-only)
 * peer email cannot be called, and a toast says so.
 */
internal fun callAllowedForChat(chat: ChatItem, context: Context): Boolean {
    val allowed = chat.peerEmail.isNotBlank() && !NodeIdentityStore.isOfflineEmail(chat.peerEmail)
    if (!allowed) Toast.makeText(context, "Звонок недоступен для этого чата", Toast.LENGTH_SHORT).show()
    return allowed
}

internal fun tryCall(chat: ChatItem, context: Context, onCall: () -> Unit) {
    if (callAllowedForChat(chat, context)) onCall()
}
