/*
 * Wraps an open-chat callback as a no-argument action that passes the captured favorite's chatId.
 */
package ru.elvinex.mobile.ui.favorites

import ru.elvinex.mobile.data.FavoriteItem

internal class FavoriteOpenChatAction(
    private val onOpenChat: (String) -> Unit,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(item.chatId)
    }
}
