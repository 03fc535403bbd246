/*
 * Stand-in for the WebRTC media engine (org.webrtc), whose Android build needs native libraries
 * that cannot load here. Only what the app calls. The peer connection makes and takes session
 * descriptions as SDP text (one m= line per added track), gathers one host candidate after each
 * local description, and reports a remote track for each m= line of the remote description. No
 * media flows. Like the real one, it answers on its own signalling thread.
 */
package org.webrtc

import java.util.UUID
import java.util.concurrent.Executors

class PeerConnection internal constructor(private val observer: Observer) {
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)

        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
    }

    class IceServer

    class RTCConfiguration(val iceServers: List<IceServer>)

    private val signaling = Executors.newSingleThreadExecutor { r -> Thread(r, "signaling").apply { isDaemon = true } }
    private val session = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    private val localKinds = mutableListOf<String>()
    private val remoteKinds = mutableSetOf<String>()
    private var remote: SessionDescription? = null

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        signaling.submit { localKinds += track.kind() }.get()
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        signaling.execute { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp())) }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        signaling.execute {
            if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("No remote offer")
            else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        signaling.execute {
            observer.onSetSuccess()
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 $session.local 9 typ host"))
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        signaling.execute {
            remote = sdp
            sdp.description.lineSequence().filter { it.startsWith("m=") }.map { it.substring(2).substringBefore(' ') }
                .filter { remoteKinds.add(it) }
                .forEach { kind ->
                    val track = if (kind == "video") VideoTrack() else AudioTrack()
                    this.observer.onAddTrack(RtpReceiver(track), emptyArray())
                }
            observer.onSetSuccess()
        }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = signaling.submit<Boolean> { remote != null }.get()

    fun dispose() {
        signaling.shutdown()
    }

    private fun sdp(): String = buildString {
        append("v=0\r\no=- $session 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n")
        localKinds.forEachIndexed { i, kind -> append("m=$kind 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=sendrecv\r\n") }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String)

    fun onSetFailure(error: String)
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, ANSWER;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class MediaConstraints

class MediaStream

class RtpSender

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}
