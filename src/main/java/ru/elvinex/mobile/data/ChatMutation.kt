/*
 * Carries a full chat list plus one optional chat, which defaults to null.
 */
package ru.elvinex.mobile.data

data class ChatMutation(
    val chats: List<ChatItem>,
    val chat: ChatItem? = null,
)
