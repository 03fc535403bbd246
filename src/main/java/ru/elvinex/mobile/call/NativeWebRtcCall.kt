/*
 * Holds one WebRTC peer connection for a call. The constructor builds the factory around a Java
 * audio module and adds a microphone track, plus a front-camera track for video calls. SDP and ICE
 * candidates leave through ChatController.emitCallSignal, and the peer's signals come back through
 * handleSignal. The caller starts with startOffer; the callee answers from inside handleSignal.
 * Microphone samples and remote audio frames are both pushed to the recorder. Renderers are
 * attached on the main thread by bindRenderers. close releases renderers, capture, the connection
 * and the factory, in that order.
 */
package ru.elvinex.mobile.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.Camera2Enumerator
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import ru.elvinex.mobile.data.ChatController

/**
 * Медиа нативного звонка: одно WebRTC-соединение с собеседником. Offer, answer и кандидаты идут
 * через call:signal ({type:"offer"|"answer", sdp} и {type:"candidate", candidate, sdpMid,
 * sdpMLineIndex}). Звук микрофона и собеседника идёт и в CallAudioRecorder, который пишет, только
 * пока запись включена.
 */
class NativeWebRtcCall(
    context: Context,
    private val controller: ChatController,
    private val peerEmail: String,
    private val callId: String,
    video: Boolean,
    recorder: CallAudioRecorder,
) {
    /**
     * Used only to move remote video handling onto the main thread, where the renderers are
     * touched.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One EGL context shared by the encoder, the decoder, the camera texture helper and every
     * renderer; close releases it last.
     */
    private val eglBase = EglBase.create()
    /**
     * The samples-ready callback hands over raw microphone PCM, which is passed on as 16-bit along
     * with its own rate and channel count.
     */
    private val audioModule = JavaAudioDeviceModule.builder(context.applicationContext)
        .setSamplesReadyCallback { s -> recorder.pushLocalPcm(s.data, 16, s.sampleRate, s.channelCount) }
        .createAudioDeviceModule()
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    private val audioSource: AudioSource
    private val localAudio: AudioTrack
    private var videoSource: VideoSource? = null
    private var capturer: VideoCapturer? = null
    private var captureHelper: SurfaceTextureHelper? = null
    private var localVideo: VideoTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Added to each remote audio track in onAddTrack; forwards every decoded frame with its format
     * to the recorder.
     */
    private val remoteAudioSink = AudioTrackSink { data, bits, rate, channels, frames, _ ->
        recorder.pushRemotePcm(data, bits, rate, channels, frames)
    }

    // Колбэки соединения приходят в его потоке сигналинга; видео привязываем в главном.
    private val observer = object : PeerConnection.Observer {
        // Each local candidate is sent as soon as it is gathered, in the same JSON shape that
        // handleSignal reads.
        override fun onIceCandidate(candidate: IceCandidate) {
            send(
                JSONObject().put("type", "candidate").put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex),
            )
        }

        // Remote audio goes straight to the recorder sink. Remote video is stored on the main
        // thread, so a renderer bound later can attach to it; if a renderer is already bound, the
        // track attaches now.
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            when (val track = receiver.track()) {
                is AudioTrack -> track.addSink(remoteAudioSink)
                is VideoTrack -> main.post {
                    remoteVideo = track
                    remoteRenderer?.let { track.addSink(it) }
                }
                else -> Unit
            }
        }
    }

    // Созданное описание сначала уходит собеседнику, потом становится локальным.
    private val sdpSender = object : SdpCallbacks() {
        // The offer or answer is sent first and only then set locally; SdpCallbacks ignores any
        // failure in either step.
        override fun onCreateSuccess(sdp: SessionDescription) {
            send(JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))
            peer.setLocalDescription(SdpCallbacks(), sdp)
        }
    }

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        // With an empty ICE server list no STUN or TURN server is used. If creation returns null,
        // error throws IllegalStateException.
        peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
            ?: error("PeerConnection")
        audioSource = factory.createAudioSource(MediaConstraints())
        localAudio = factory.createAudioTrack("audio0", audioSource)
        // Both tracks use the stream ID local, so the remote side receives them as one stream.
        peer.addTrack(localAudio, listOf("local"))
        if (video) startCamera(context.applicationContext)
    }

    private fun startCamera(context: Context) {
        val cameras = Camera2Enumerator(context)
        // Prefers a front camera, then any first camera. With no camera at all, startCamera
        // returns and the call stays audio-only.
        val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.firstOrNull() ?: return
        val camera = cameras.createCapturer(name, null)
        val source = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("CallCamera", eglBase.eglBaseContext)
        camera.initialize(helper, context, source.capturerObserver)
        // Capture starts before any renderer is bound; frames reach the track through the source's
        // capturer observer.
        camera.startCapture(1280, 720, 30)
        localVideo = factory.createVideoTrack("video0", source).also { peer.addTrack(it, listOf("local")) }
        videoSource = source
        capturer = camera
        captureHelper = helper
    }

    private fun send(signal: JSONObject) {
        controller.emitCallSignal(peerEmail, callId, signal)
    }

    /** У звонящего: собеседник принял, отправляем offer. */
    fun startOffer() {
        // Called on the caller side after the peer accepts; sdpSender sends the offer and then
        // sets it locally.
        peer.createOffer(sdpSender, MediaConstraints())
    }

    /** Сигнал собеседника из call:signal. На offer отвечаем answer. */
    fun handleSignal(signal: JSONObject) {
        // Unknown types are ignored. For a remote offer, the answer is created only after the
        // remote description is set. Missing fields become an empty string or 0.
        when (val type = signal.optString("type")) {
            "offer", "answer" -> peer.setRemoteDescription(
                object : SdpCallbacks() {
                    override fun onSetSuccess() {
                        if (type == "offer") peer.createAnswer(sdpSender, MediaConstraints())
                    }
                },
                SessionDescription(SessionDescription.Type.fromCanonicalForm(type), signal.optString("sdp")),
            )
            "candidate" -> peer.addIceCandidate(
                IceCandidate(signal.optString("sdpMid"), signal.optInt("sdpMLineIndex"), signal.optString("candidate")),
            )
        }
    }

    fun setMicMuted(muted: Boolean) {
        // Disabling the track sends silence without renegotiation.
        localAudio.setEnabled(!muted)
    }

    /** Рендеры из overlay: (null, null) отвязывает прежние. Повтор тех же ничего не меняет. */
    fun bindRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        // Identity comparison lets repeated calls with the same views pass without re-initialising
        // them. Any change unbinds both old renderers first.
        if (local === localRenderer && remote === remoteRenderer) return
        unbindRenderers()
        local?.let {
            // init runs on each bind because unbindRenderers released the view. If remote video is
            // still null here, onAddTrack attaches it later.
            it.init(eglBase.eglBaseContext, null)
            localVideo?.addSink(it)
        }
        remote?.let {
            it.init(eglBase.eglBaseContext, null)
            remoteVideo?.addSink(it)
        }
        localRenderer = local
        remoteRenderer = remote
    }

    /**
     * Releases each renderer as well as detaching it, so a view passed in again must be
     * initialised again, which bindRenderers does.
     */
    private fun unbindRenderers() {
        localRenderer?.let {
            localVideo?.removeSink(it)
            it.release()
        }
        remoteRenderer?.let {
            remoteVideo?.removeSink(it)
            it.release()
        }
        localRenderer = null
        remoteRenderer = null
    }

    /**
     * Renderers come off first, then capture stops, then the connection goes before the sources
     * and factory it uses; the shared EGL context goes last.
     */
    fun close() {
        unbindRenderers()
        capturer?.stopCapture()
        capturer?.dispose()
        captureHelper?.dispose()
        peer.dispose()
        videoSource?.dispose()
        audioSource.dispose()
        factory.dispose()
        audioModule.release()
        eglBase.release()
    }

    /**
     * Ignores every callback and every failure; subclasses override only the step they need.
     */
    private open class SdpCallbacks : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }
}
