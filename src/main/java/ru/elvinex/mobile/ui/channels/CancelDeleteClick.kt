/*
 * Click handler that dismisses the delete confirmation by clearing its flag, without deleting.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState

internal class CancelDeleteClick(private val confirmDelete: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
    }
}
