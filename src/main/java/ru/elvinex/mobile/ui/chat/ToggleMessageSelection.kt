/*
 * Adds a message's id to the selected set, or removes it if it is already there.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatMessage

internal class ToggleMessageSelection(
    private val selectedIds: MutableState<Set<String>>,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        // Blank ids and system messages can't be selected.
        if (msg.id.isBlank() || msg.system) return
        selectedIds.value =
            if (msg.id in selectedIds.value) selectedIds.value - msg.id
            else selectedIds.value + msg.id
    }
}
