/*
 * A disposable effect result whose dispose does nothing at all.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
