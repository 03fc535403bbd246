/*
 * Stand-in for the WebRTC media engine (org.webrtc), whose Android build needs native libraries
 * that cannot load here. Only what the app calls: the factory of peer connections, tracks and
 * sources, the tracks (with their sinks), the codec factories and the camera. No media flows;
 * the camera list is the device's, and a capturer delivers no frames.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.nio.ByteBuffer
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule) = this

        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this

        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this

        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * This stub never returns null, unlike the real factory, which returns null when creation
     * fails.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack()

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack()

    fun dispose() {}

    companion object {
        /**
         * This is empty, whereas the real initialize loads WebRTC's native library, so no native
         * code is set up here.
         */
        fun initialize(options: InitializationOptions) {}

        fun builder() = Builder()
    }
}

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(eglContext: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) :
    VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context) : VideoDecoderFactory

open class MediaSource {
    fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

interface CapturerObserver

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

abstract class MediaStreamTrack internal constructor(private val kind: String) {
    fun kind(): String = kind

    /**
     * This always returns true and changes nothing, unlike the real track, which enables or
     * disables its media.
     */
    fun setEnabled(enable: Boolean): Boolean = true
}

fun interface AudioTrackSink {
    fun onData(audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long)
}

class AudioTrack internal constructor() : MediaStreamTrack("audio") {
    /**
     * The sink is dropped, so onData is never called, unlike the real track, which feeds it audio.
     */
    fun addSink(sink: AudioTrackSink) {}
}

class VideoTrack internal constructor() : MediaStreamTrack("video") {
    fun addSink(sink: VideoSink) {}

    fun removeSink(sink: VideoSink) {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver)

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
}

class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(CameraManager::class.java)!!

    val deviceNames: Array<String> get() = cameras.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver) {}
            override fun startCapture(width: Int, height: Int, framerate: Int) {}
            override fun stopCapture() {}
            override fun dispose() {}
        }
}
