/*
 * A callback that takes two nullable renderers and ignores them, since its body is empty.
 */
package ru.elvinex.mobile.ui.chat

import org.webrtc.SurfaceViewRenderer

private object NativeCallFullscreenDialogBindRenderers : (
    SurfaceViewRenderer?,
    SurfaceViewRenderer?,
    ) -> Unit {
  override fun invoke(
      local: SurfaceViewRenderer?,
      remote: SurfaceViewRenderer?,
  ) {
  }
}
