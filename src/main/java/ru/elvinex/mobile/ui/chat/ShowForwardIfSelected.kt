/*
 * Raises showForward only when the selection is non-empty; with nothing selected the call changes
 * nothing.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowForwardIfSelected(
    private val selectedIds: MutableState<Set<String>>,
    private val showForward: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selectedIds.value.isNotEmpty()) {
            showForward.value = true
        }
    }
}
