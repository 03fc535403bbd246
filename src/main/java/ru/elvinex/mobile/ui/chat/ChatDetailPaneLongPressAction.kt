/*
 * Binds one message to the long-press callback, yielding a no-argument handler.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatMessage

internal fun onChatDetailPaneLongPressAction(
    onLongPressMessage: (ChatMessage) -> Unit,
    msg: ChatMessage
): () -> Unit = { onLongPressMessage(msg) }
