/*
 * Disposal result for Compose that passes two nulls to the stored renderer callback when disposed,
 * so nothing stays bound after disposal.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

internal class NativeCallFullscreenDialogDisposable(
    private val onBindRenderers: (SurfaceViewRenderer?, SurfaceViewRenderer?) -> Unit,
) : DisposableEffectResult {
  override fun dispose() {
    onBindRenderers(null, null)
  }
}
