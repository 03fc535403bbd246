package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
