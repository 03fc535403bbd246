/*
 * Draws one chat row for a list index. It looks up the chat, turns its avatar reference into a URL
 * with mediaResolver, and gives ChatRow one small wrapper per action. Each wrapper binds this
 * chat, or its id, to the matching list-level callback, so a click reports which chat it came
 * from.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.data.ChatItem

internal class ChatListItemContent(
    private val items: List<ChatItem>,
    private val mediaResolver: (String) -> String,
    private val selectedChatId: String?,
    private val onOpenChat: (String) -> Unit,
    private val onCallChat: (ChatItem) -> Unit,
    private val onVideoCallChat: (ChatItem) -> Unit,
    private val onOpenPeerInfo: (ChatItem) -> Unit,
    private val onToggleBlock: (ChatItem) -> Unit,
    private val onToggleHideOnline: (ChatItem) -> Unit,
    private val onDeleteChat: (ChatItem) -> Unit,
) {
    /**
     * The item scope is not used; the parameter lets the list call this with its own scope and the
     * index.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val chat = items[index]
        val peerAvatarUrl = mediaResolver(chat.peerAvatar)
        // A row is selected only when its id equals selectedChatId, so a null selection marks no
        // row.
        ChatRow(
            chat = chat,
            peerAvatarUrl = peerAvatarUrl,
            selected = chat.id == selectedChatId,
            onOpenChat = ChatRowOpenChat(onOpenChat, chat),
            onOpenNativeChat = ChatRowOpenNativeChat(onOpenChat, chat),
            onCallChat = ChatRowCall(onCallChat, chat),
            onVideoCallChat = ChatRowVideoCall(onVideoCallChat, chat),
            onOpenPeerInfo = ChatRowOpenPeerInfo(onOpenPeerInfo, chat),
            onToggleBlock = ChatRowToggleBlock(onToggleBlock, chat),
            onToggleHideOnline = ChatRowToggleHideOnline(onToggleHideOnline, chat),
            onDeleteChat = ChatRowDelete(onDeleteChat, chat),
        )
    }
}
