/*
 * Dismisses the message action target by clearing the shared selected-message state to null.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatMessage

internal class ClearMessageAction(private val messageAction: MutableState<ChatMessage?>) {
        operator fun invoke() { messageAction.value = null }
    }
