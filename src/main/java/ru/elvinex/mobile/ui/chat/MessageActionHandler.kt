/*
 * Stores a tapped message as the one whose actions to show, but skips messages with blank ids and
 * system messages.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatMessage

internal class MessageActionHandler(
    private val messageAction: MutableState<ChatMessage?>,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        if (msg.id.isNotBlank() && !msg.system) messageAction.value = msg
    }
}
