/*
 * Stand-in for the WebRTC media engine's audio device (org.webrtc.audio), whose Android build
 * needs native libraries that cannot load here. Only what the app calls. There is no microphone:
 * from creation until release the module hands its samples callback 10 ms of silence (48 kHz,
 * mono, 16-bit) every 10 ms, as the real one hands over what the microphone records.
 */
package org.webrtc.audio

import android.content.Context
import kotlin.concurrent.thread

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor(private val samplesReady: SamplesReadyCallback?) : AudioDeviceModule {
    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class Builder internal constructor() {
        private var samplesReady: SamplesReadyCallback? = null

        fun setSamplesReadyCallback(callback: SamplesReadyCallback) = apply { samplesReady = callback }

        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule(samplesReady)
    }

    @Volatile private var running = true

    private val recorder = thread(isDaemon = true, name = "stand-in-mic") {
        while (running) {
            samplesReady?.onWebRtcAudioRecordSamplesReady(AudioSamples(2, 1, 48_000, ByteArray(960)))
            Thread.sleep(10)
        }
    }

    override fun release() {
        running = false
    }

    companion object {
        fun builder(context: Context) = Builder()
    }
}
