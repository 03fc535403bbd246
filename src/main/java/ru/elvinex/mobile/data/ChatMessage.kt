/*
 * Holds one immutable chat entry; its getters classify an attached file by MIME prefix or, failing
 * that, by extension, and choose its preview text.
 */
package ru.elvinex.mobile.data

/**
 * Одна запись истории чата. [kind]/[status]/[reaction] — опциональные поля
 * со значениями по умолчанию.
 */
data class ChatMessage(
    val id: String,
    val dir: String,
    val at: Long,
    val kind: String = "text",
    val text: String = "",
    val status: String = "",
    val fileName: String = "",
    val fileUrl: String = "",
    val fileMime: String = "",
    val fileSize: Long = 0L,
    val reaction: String = "",
    val system: Boolean = false,
    val expireAt: Long = 0L,
) {
    /**
     * The MIME prefix is checked first, then a case-insensitive extension match on the whole name:
     * "photo.JPG" counts, "a.jpg.txt" does not.
     */
    val isImage: Boolean
        get() = fileMime.startsWith("image/") ||
                fileName.matches(Regex(".*\\.(png|jpe?g|gif|webp|bmp)$", RegexOption.IGNORE_CASE))

    val isVideo: Boolean
        get() = fileMime.startsWith("video/") ||
            fileName.matches(Regex(".*\\.(mp4|webm|mkv|mov|3gp)$", RegexOption.IGNORE_CASE))

    val isAudio: Boolean
        get() = fileMime.startsWith("audio/") ||
            fileName.matches(Regex(".*\\.(mp3|m4a|aac|ogg|wav|opus)$", RegexOption.IGNORE_CASE))

    /** Короткий текст для предпросмотра. */
    val previewText: String
        get() = when {
            // System entries show their text even when kind is file or e2e_text.
            system -> text
            // A blank file name falls back to a fixed label.
            kind == "file" -> fileName.ifBlank { "Файл" }
            kind == "e2e_text" -> "🔒 Сообщение"
            else -> text
        }
}
