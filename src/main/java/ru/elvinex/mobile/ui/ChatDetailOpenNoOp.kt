/*
 * Boolean callback that ignores its argument and does nothing.
 */
package ru.elvinex.mobile.ui

internal object ChatDetailOpenNoOp : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) = Unit
}
