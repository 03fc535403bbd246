package ru.elvinex.mobile.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class ChatCacheStore(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "chat-cache").also { it.mkdirs() }
    private val lock = Any()

    fun load(email: String): List<ChatItem> = synchronized(lock) {
        val file = fileFor(email)
        if (!file.isFile) return emptyList()
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            ApiClient.parseChatList(root.optJSONArray("chats"))
        }.getOrElse { emptyList() }
    }

    fun save(email: String, chats: List<ChatItem>) = synchronized(lock) {
        val arr = JSONArray()
        // Stored newest first by updatedAt.
        chats.sortedByDescending { it.updatedAt }.forEach { chat -> arr.put(chatToJson(chat)) }
        val root = JSONObject()
        root.put("savedAt", System.currentTimeMillis())
        root.put("chats", arr)
        val target = fileFor(email)
        // Written to a temp file first, so a failed write leaves the previous cache in place.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(root.toString(), Charsets.UTF_8)
        // The fallback writes the target directly; if that write is cut short, load returns an
        // empty list.
        if (!tmp.renameTo(target)) {
            target.writeText(root.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    private fun chatToJson(chat: ChatItem): JSONObject {
        val messages = JSONArray()
        // Keeps the newest 300 messages; of 450, messages 151–450 remain.
        chat.messages.takeLast(MAX_MESSAGES_PER_CHAT).forEach { msg ->
            messages.put(messageToJson(msg))
        }
        return JSONObject().apply {
            put("id", chat.id)
            put("peerEmail", chat.peerEmail)
            put("nickname", chat.nickname)
            put("name", chat.name)
            put("peerAvatar", compactAvatar(chat.peerAvatar))
            // Presence is never cached; it is always stored as false.
            put("peerOnline", false)
            put("updatedAt", chat.updatedAt)
            put("lastReadMarker", chat.lastReadMarker)
            put("peerReadMarker", chat.peerReadMarker)
            put("blockedIncoming", chat.blockedIncoming)
            put("hideMyOnline", chat.hideMyOnline)
            put("messages", messages)
        }
    }

    private fun messageToJson(msg: ChatMessage): JSONObject =
        JSONObject().apply {
            put("id", msg.id)
            put("dir", msg.dir)
            put("at", msg.at)
            put("kind", msg.kind)
            put("text", msg.text)
            put("status", msg.status)
            put("fileName", msg.fileName)
            put("fileUrl", compactFileUrl(msg.fileUrl))
            put("fileMime", msg.fileMime)
            put("fileSize", msg.fileSize)
            put("reaction", msg.reaction)
            put("system", msg.system)
            put("expireAt", msg.expireAt)
        }

    private fun compactAvatar(raw: String): String {
        val v = raw.trim()
        // Inline data: avatars over 4096 characters are stored empty; other values are kept.
        if (v.startsWith("data:", ignoreCase = true) && v.length > 4096) return ""
        return v
    }

    private fun compactFileUrl(raw: String): String {
        val v = raw.trim()
        // Inline data: file URLs are always stored empty.
        if (v.startsWith("data:", ignoreCase = true)) return ""
        return v
    }

    /** SHA-256 от email — не храним открытый email в имени файла. */
    private fun fileFor(email: String): File {
        // Trimmed and lowercased first, so case and surrounding spaces never change the file; the
        // name keeps 128 of the 256 hash bits.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(email.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { b -> "%02x".format(b) }.take(32)
        return File(dir, "$hex.json")
    }

    companion object {
        private const val MAX_MESSAGES_PER_CHAT = 300
    }
}
