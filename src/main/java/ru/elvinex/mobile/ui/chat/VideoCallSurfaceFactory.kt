/*
 * Builds the call screen: a full-size remote renderer in its own frame, with a small mirrored
 * local preview pinned to the top-end corner above it. The preview's touch listener becomes
 * draggable within the parent after a 280 ms press that moves no more than 12 px. Both renderers
 * are stored in the root's tag in the order preview then remote, which the surface binder reads
 * back. They are also handed to the callback right away.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

internal class VideoCallSurfaceFactory(
    private val onBindRenderers: (SurfaceViewRenderer?, SurfaceViewRenderer?) -> Unit,
) : (Context) -> FrameLayout {
  override fun invoke(ctx: Context): FrameLayout {
    // Density converts dp to px, so at density 2.0 the 112 by 150 dp preview becomes 224 by 300
    // px.
    val density = ctx.resources.displayMetrics.density
    val screen = FrameLayout(ctx)
    val remoteFrame = FrameLayout(ctx)
    val remoteRenderer =
        SurfaceViewRenderer(ctx).apply {
          layoutParams =
              FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT,
                  FrameLayout.LayoutParams.MATCH_PARENT,
              )
          // Aspect fit keeps the whole remote frame visible and letterboxes it when the aspect
          // ratios differ.
          setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
          setEnableHardwareScaler(true)
        }
    remoteFrame.addView(remoteRenderer)

    val pipRenderer =
        SurfaceViewRenderer(ctx).apply {
          layoutParams =
              FrameLayout.LayoutParams((112 * density).toInt(), (150 * density).toInt()).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = (48 * density).toInt()
                marginEnd = (16 * density).toInt()
              }
          // Media overlay Z order lets this surface draw above the remote renderer's surface.
          setZOrderMediaOverlay(true)
          setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
          // The preview is flipped horizontally, and aspect fill crops the video to cover the
          // whole box.
          setMirror(true)
          elevation = 12f
          clipToOutline = true
        }

    // The listener lambda captures these locals, which hold the drag state across touch events.
    var dragging = false
    var longArmed = false
    var downX = 0f
    var downY = 0f
    var startLeft = 0
    var startTop = 0
    // The long-press timer runs on the main looper, the same thread that delivers touch events.
    val handler = Handler(Looper.getMainLooper())
    val longPress = Runnable { longArmed = true }
    // The local preview can be dragged around once a long press has armed it.
    pipRenderer.setOnTouchListener { v, event ->
      val parent = v.parent as? FrameLayout ?: return@setOnTouchListener false
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          dragging = false
          longArmed = false
          downX = event.rawX
          downY = event.rawY
          val lp = v.layoutParams as FrameLayout.LayoutParams
          // On down, an end-anchored preview is switched to start anchoring with an explicit left
          // margin so moves can adjust leftMargin; for example, parent 1080, view 224 and
          // marginEnd 32 give left 824.
          if (lp.gravity and Gravity.END == Gravity.END || lp.marginEnd != 0) {
            val left = (parent.width - v.width - lp.marginEnd).coerceAtLeast(0)
            lp.gravity = Gravity.TOP or Gravity.START
            lp.leftMargin = left
            lp.marginEnd = 0
            v.layoutParams = lp
          }
          // The drag origin is read after the conversion above, so it always uses the start-based
          // margins.
          startLeft = (v.layoutParams as FrameLayout.LayoutParams).leftMargin
          startTop = (v.layoutParams as FrameLayout.LayoutParams).topMargin
          // Arms dragging after 280 ms unless movement or release cancels the timer first.
          handler.postDelayed(longPress, 280L)
          true
        }
        MotionEvent.ACTION_MOVE -> {
          // Before arming, moving more than 12 px on either axis cancels the pending long press,
          // so a swipe never becomes a drag, though the event is still consumed.
          if (!longArmed) {
            val dx = Math.abs(event.rawX - downX)
            val dy = Math.abs(event.rawY - downY)
            if (dx > 12f || dy > 12f) {
              handler.removeCallbacks(longPress)
            }
            return@setOnTouchListener true
          }
          dragging = true
          val dx = (event.rawX - downX).toInt()
          val dy = (event.rawY - downY).toInt()
          val lp = v.layoutParams as FrameLayout.LayoutParams
          lp.gravity = Gravity.TOP or Gravity.START
          // The new position is the start plus the finger offset, clamped to the parent; startLeft
          // 824 plus dx 400 in a 1080-wide parent with a 224-wide view clamps to 856.
          lp.leftMargin = (startLeft + dx).coerceIn(0, (parent.width - v.width).coerceAtLeast(0))
          lp.topMargin = (startTop + dy)
              .coerceIn(0, (parent.height - v.height).coerceAtLeast(0))
          lp.marginEnd = 0
          v.layoutParams = lp
          true
        }
        // Release or cancel clears the timer and the arm flag, and the event counts as consumed
        // only if a drag took place.
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          handler.removeCallbacks(longPress)
          longArmed = false
          dragging
        }
        else -> false
      }
    }

    screen.addView(pipRenderer)
    // The remote frame is inserted at index 0 so it sits beneath the preview in child order.
    screen.addView(
        remoteFrame,
        0,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ),
    )
    // This tag order matches what the binder passes as the callback's first and second arguments.
    screen.tag = arrayOf(pipRenderer, remoteRenderer)
    // The callback receives the renderers at creation, and the binder can repeat this later from
    // the tag.
    onBindRenderers(pipRenderer, remoteRenderer)
    return screen
  }
}
