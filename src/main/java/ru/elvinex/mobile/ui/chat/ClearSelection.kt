/*
 * Leaves selection mode and empties the selected ids, resetting both shared states together in one
 * call.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ClearSelection(
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectMode.value = false
        selectedIds.value = emptySet()
    }
}
