/*
 * Enters multi-select with only the chosen message selected and opens the forward dialog, closing
 * the action menu first.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatMessage

internal class SelectMessageAction(private val actionMsg: ChatMessage,
        private val messageAction: MutableState<ChatMessage?>,
        private val selectMode: MutableState<Boolean>,
        private val selectedIds: MutableState<Set<String>>,
        private val showForward: MutableState<Boolean>
) {
        operator fun invoke() {
            messageAction.value = null
            selectMode.value = true
            // This replaces any earlier selection rather than adding to it, so exactly one id ends
            // up selected.
            selectedIds.value = setOf(actionMsg.id)
            showForward.value = true
        }
    }
