/*
 * Fills a lazy list with one row per filtered chat. Each call builds one ChatListItemContent
 * holding every callback. It then registers the rows with Compose, keyed by chat id and sharing a
 * single null content type. Compose calls the row content later, only for the indices it draws.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import ru.elvinex.mobile.data.ChatItem

internal class ChatListContent(
    private val filtered: List<ChatItem>,
    private val mediaResolver: (String) -> String,
    private val selectedChatId: String?,
    private val onOpenChat: (String) -> Unit,
    private val onCallChat: (ChatItem) -> Unit,
    private val onVideoCallChat: (ChatItem) -> Unit,
    private val onOpenPeerInfo: (ChatItem) -> Unit,
    private val onToggleBlock: (ChatItem) -> Unit,
    private val onToggleHideOnline: (ChatItem) -> Unit,
    private val onDeleteChat: (ChatItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Read once so that the count, the key lookup, the type lookup and the rows all index the
        // same list, which keeps every index from 0 until size in range.
        val items = filtered
        val rowContent = ChatListItemContent(
            items = items,
            mediaResolver = mediaResolver,
            selectedChatId = selectedChatId,
            onOpenChat = onOpenChat,
            onCallChat = onCallChat,
            onVideoCallChat = onVideoCallChat,
            onOpenPeerInfo = onOpenPeerInfo,
            onToggleBlock = onToggleBlock,
            onToggleHideOnline = onToggleHideOnline,
            onDeleteChat = onDeleteChat,
        )
        lazyListScope.items(
            count = items.size,
            key = ChatListKeyLookup(ChatItemIdSelector, items),
            contentType = ChatListContentTypeLookup(ChatListNoContentType, items),
            itemContent = { index -> rowContent(this, index) },
        )
    }
}
