/*
 * Stands in where a () -> Unit is required and does nothing.
 */
package ru.elvinex.mobile.ui

internal object SyncHistoryNoOp : () -> Unit {
    override fun invoke() = Unit
}
