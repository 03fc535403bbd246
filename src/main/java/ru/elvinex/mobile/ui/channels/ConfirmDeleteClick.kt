/*
 * Click handler that clears the delete-confirmation flag first and then runs onDelete, so the
 * prompt is closed even if onDelete throws.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteClick(
    private val onDelete: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
        onDelete()
    }
}
