/*
 * Builds the tap handler for one message: toggles selection in select mode, otherwise opens its
 * media.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatMessage

internal fun onChatDetailPaneClickAction(
    selectMode: Boolean,
    onToggleSelect: (ChatMessage) -> Unit,
    msg: ChatMessage,
    onOpenMedia: (ChatMessage) -> Unit
): () -> Unit {
    return {
        if (selectMode) onToggleSelect(msg) else onOpenMedia(msg)
    }
}
