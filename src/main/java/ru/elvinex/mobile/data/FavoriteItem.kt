/*
 * Holds one saved message: its ids, peer details, save time, preview and kind, which defaults to
 * "text".
 */
package ru.elvinex.mobile.data

data class FavoriteItem(
    val id: String,
    val chatId: String,
    val sourceMessageId: String,
    val peerNickname: String = "",
    val peerEmail: String = "",
    val savedAt: Long = 0L,
    val preview: String = "",
    val kind: String = "text",
)
