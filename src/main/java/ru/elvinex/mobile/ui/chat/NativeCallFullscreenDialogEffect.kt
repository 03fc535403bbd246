/*
 * Effect body for a Compose disposable effect that ignores its scope and returns a disposal object
 * holding the renderer callback.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer

private class NativeCallFullscreenDialogEffect(
    private val onBindRenderers: (SurfaceViewRenderer?, SurfaceViewRenderer?) -> Unit,
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    // Each call creates a new disposal object that shares the same callback, which later receives
    // two nulls.
    return NativeCallFullscreenDialogDisposable(onBindRenderers)
  }
}
