/*
 * Closes the action menu and starts selection mode with only this message selected, without
 * opening a forward dialog.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatMessage

internal class SelectOnlyMessageAction(private val actionMsg: ChatMessage,
        private val messageAction: MutableState<ChatMessage?>,
        private val selectMode: MutableState<Boolean>,
        private val selectedIds: MutableState<Set<String>>
) {
        operator fun invoke() {
            messageAction.value = null
            selectMode.value = true
            // Overwrites any prior selection with a one-element set.
            selectedIds.value = setOf(actionMsg.id)
        }
    }
