/*
 * Effect body that stops the shared AbsolutTonePlayer as soon as the effect runs, not on disposal,
 * then returns an EmptyDisposable result.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import ru.elvinex.mobile.audio.AbsolutTonePlayer

internal object StopAbsolutTonePlayer : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        AbsolutTonePlayer.stop()
        return EmptyDisposable()
    }
}
