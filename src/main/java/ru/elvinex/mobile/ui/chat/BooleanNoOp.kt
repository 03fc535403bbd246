/*
 * Callback taking a Boolean that ignores it and does nothing.
 */
package ru.elvinex.mobile.ui.chat

internal object BooleanNoOp : (Boolean) -> Unit { override fun invoke(value: Boolean) {} }
