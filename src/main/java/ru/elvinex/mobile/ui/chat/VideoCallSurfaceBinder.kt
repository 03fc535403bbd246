/*
 * Rebinds renderers that were stored on a view: it reads an array from the root layout's tag and
 * passes its first two entries to the callback.
 */
package ru.elvinex.mobile.ui.chat

import android.widget.FrameLayout
import org.webrtc.SurfaceViewRenderer

internal class VideoCallSurfaceBinder(
    private val onBindRenderers: (SurfaceViewRenderer?, SurfaceViewRenderer?) -> Unit,
) : (FrameLayout) -> Unit {
  override fun invoke(root: FrameLayout) {
    // Returns without calling back when the tag is not an array, and arrays shorter than two are
    // skipped as well.
    val tagged = root.tag as? Array<SurfaceViewRenderer> ?: return
    if (tagged.size >= 2) {
      onBindRenderers(
          tagged[0],
          tagged[1],
      )
    }
  }
}
