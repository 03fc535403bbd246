/*
 * Supplies a DisposableEffectResult whose cleanup does nothing.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    /**
     * Holds no state, so disposal releases nothing.
     */
    override fun dispose() {}
}
