package ru.elvinex.mobile.data

data class ChatItem(
    val id: String,
    val peerEmail: String,
    val nickname: String = "",
    val name: String = "",
    val peerAvatar: String = "",
    val peerOnline: Boolean = false,
    val updatedAt: Long = 0,
    val lastReadMarker: String = "",
    val peerReadMarker: String = "",
    val blockedIncoming: Boolean = false,
    val hideMyOnline: Boolean = false,
    val messages: List<ChatMessage> = emptyList(),
) {
    val title: String get() = (nickname.ifBlank { name }.ifBlank { peerEmail }).removePrefix("@")

    val lastPreview: String
        get() {
            // System messages never become the preview.
            val last = messages.lastOrNull { !it.system } ?: return ""
            return when (last.kind) {
                "file" -> last.fileName.ifBlank { "Файл" }
                "e2e_text" -> "🔒 Сообщение"
                else -> last.text
            }
        }

    fun unreadCount(): Int {
        if (messages.isEmpty()) return 0
        var n = 0
        // Counts incoming messages back from the newest until the read marker; with an empty
        // marker every incoming message counts.
        for (i in messages.indices.reversed()) {
            val msg = messages[i]
            if (msg.dir != "in") continue
            val marker = messageMarker(msg)
            if (lastReadMarker.isNotEmpty() && (marker == lastReadMarker || msg.id == lastReadMarker)) break
            n++
        }
        return n
    }
}
