package ru.elvinex.mobile.ui.chat

private object BooleanNoOp : (Boolean) -> Unit { override fun invoke(value: Boolean) {} }
