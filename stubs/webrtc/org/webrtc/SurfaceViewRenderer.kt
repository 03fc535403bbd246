/*
 * Stand-in for the WebRTC media engine (org.webrtc), whose Android build needs native libraries
 * that cannot load here. Only what the app calls. The video views draw no frames: once a call
 * binds them (init) they show one solid placeholder colour, and release clears it.
 */
package org.webrtc

import android.content.Context
import android.graphics.Color
import android.view.SurfaceView

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    interface RendererEvents
}

interface VideoSink

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var initialized = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        check(!initialized) { "Already initialized" }
        initialized = true
        setBackgroundColor(Color.rgb(0x1C, 0x35, 0x57))
    }

    fun release() {
        initialized = false
        background = null
    }

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setMirror(mirror: Boolean) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
}

/** The GL context that renderers and the camera share; here nothing is drawn with it. */
interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}
