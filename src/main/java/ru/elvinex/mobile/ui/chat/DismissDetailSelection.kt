/*
 * Dismisses in two steps: the first call leaves selection mode, and a later call closes the open
 * chat.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissDetailSelection(
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val openChatId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clears the selected ids together with the mode, so no stale ids remain.
        if (selectMode.value) {
            selectMode.value = false
            selectedIds.value = emptySet()
        } else {
            openChatId.value = null
        }
    }
}
