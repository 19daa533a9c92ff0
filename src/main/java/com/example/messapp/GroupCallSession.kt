/*
 * Runs a full-mesh WebRTC group call in which every remote user gets a separate PeerConnection.
 * start() builds the factory and one local microphone track. ensurePeer then attaches that track
 * to each new connection, either sending an offer at once or waiting until handleSignal receives
 * one. Outgoing SDP and ICE leave as strings through Listener.onSignal, and incoming ones enter
 * through handleSignal, which buffers ICE candidates in pendingIce until the peer's remote
 * description exists. One screen-capture track is shared by all peers' video senders, and each
 * peer's playback volume is derived from the global sound switch, its own mute flag and its stored
 * volume. start() must run before ensurePeer or startScreenShare, since both return early without
 * a factory, and after close() the session cannot be started again.
 */
package com.example.messapp

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Один экземпляр на групповой звонок. Отправка сигналов делегируется в [Listener]:
 * сессия лишь производит SDP/ICE-полезные нагрузки и принимает [handleSignal].
 *
 * Топология — full-mesh: для каждого участника своя [PeerConnection]. Каждое
 * [PeerConnection] с самого начала получает трансиверы под локальный микрофон
 * (audio) и локальный трек экрана (video), чтобы SDP всегда содержал
 * обе m-строки.
 *
 * Коллбэки WebRTC, уходящие в [Listener], прогоняются через главный Looper.
 */
class GroupCallSession(context: Context, private val listener: Listener) {

    /**
     * Every callback defaults to a no-op, so a caller overrides only what it needs. Calls driven
     * by WebRTC threads are posted to the main looper, but onError from start, ensurePeer and
     * startScreenShare, and onPeerState from removePeer, run on the caller's thread.
     */
    interface Listener {
        fun onSignal(target: String, kind: String, payload: String) {}
        fun onPeerState(username: String, state: String) {}
        fun onRemoteVideo(username: String, track: VideoTrack?) {}
        fun onError(message: String) {}
    }

    /**
     * Holds the state for one remote user. remoteAudio and remoteVideo stay null until the
     * connection reports a track, and volume and mutedForMe are kept here so they can be applied
     * when the audio track arrives later.
     */
    data class Peer(
        val username: String,
        var displayName: String,
        val pc: PeerConnection,
        val audioTransceiver: RtpTransceiver,
        val videoTransceiver: RtpTransceiver,
        var remoteAudio: AudioTrack? = null,
        var remoteVideo: VideoTrack? = null,
        var volume: Double = 1.0,
        var mutedForMe: Boolean = false,
    )

    private val appContext = context.applicationContext
    /**
     * Moves WebRTC callback threads onto the main thread before they touch peers or the listener.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Once close() sets this, start, ensurePeer, handleSignal and startScreenShare return at once,
     * and queued posts that check it drop their signals.
     */
    internal var closed = false

    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Remembered so that a mute set before start() is applied when the audio track is created.
     */
    private var micMuted = false
    /**
     * Global playback switch, combined in applyAudio with each peer's own settings.
     */
    private var soundOn = true

    // экран — общий для всех пиров (один capturer)
    private var videoCapturer: ScreenCapturerAndroid? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    /**
     * Non-null exactly while the screen is being shared; isScreenSharing and ensurePeer rely on
     * this.
     */
    private var localVideoTrack: VideoTrack? = null

    /**
     * Keyed by username and kept in insertion order; there is at most one Peer per name because
     * ensurePeer returns an existing entry.
     */
    private val peers = LinkedHashMap<String, Peer>()
    /**
     * ICE candidates that arrived before their peer existed or before its remote description was
     * set, keyed by sender. drainPending applies them, and removePeer and close discard them.
     */
    private val pendingIce = HashMap<String, MutableList<IceCandidate>>()

    fun start() {
        if (closed) return
        try {
            // Any failure here tears the whole session down through close(), which leaves closed
            // set, so the session cannot be restarted.
            val f = WebRtc.createFactory(appContext)
            factory = f
            audioSource = f.createAudioSource(MediaConstraints())
            audioTrack = f.createAudioTrack("group-audio0", audioSource)
            audioTrack?.setEnabled(!micMuted)
        } catch (e: Throwable) {
            listener.onError("Не удалось запустить WebRTC: ${e.localizedMessage ?: "ошибка"}")
            close()
        }
    }

    // ── управление самим собой ────────────────────────────────────────────────

    fun setMuted(muted: Boolean) {
        // Disabling the track sends silence without renegotiating; before start() only the flag is
        // stored.
        micMuted = muted
        audioTrack?.setEnabled(!muted)
    }

    fun setSoundOn(on: Boolean) {
        soundOn = on
        // Recomputes every peer's playback volume. For example, turning sound off sets every
        // remote track to 0.0 while each peer keeps its own volume for when sound comes back on.
        peers.values.forEach { applyAudio(it) }
    }

    fun setPeerVolume(username: String, value: Double) {
        val peer = peers[username] ?: return
        // Clamped to 0.0..1.0, so a request of 1.5 stores 1.0 and -0.2 stores 0.0. Unknown
        // usernames are ignored.
        peer.volume = value.coerceIn(0.0, 1.0)
        applyAudio(peer)
    }

    /**
     * Silences this peer only locally; nothing is sent to the remote side.
     */
    fun setPeerMutedForMe(username: String, muted: Boolean) {
        val peer = peers[username] ?: return
        peer.mutedForMe = muted
        applyAudio(peer)
    }

    // ── управление пирами ─────────────────────────────────────────────────────

    /** Создаёт пира (если ещё нет); при [initiateOffer] — сразу шлёт offer. */
    fun ensurePeer(username: String, displayName: String, initiateOffer: Boolean): Peer? {
        // A blank username, or a session with no factory because start was not called or failed,
        // yields null, and handleSignal then drops the signal.
        if (closed || username.isBlank()) return null
        // Returning the existing peer makes repeated calls idempotent: a second call with
        // initiateOffer true sends no new offer, and displayName is not updated.
        peers[username]?.let { return it }
        val f = factory ?: return null
        return try {
            val pc = f.createPeerConnection(
                WebRtc.createRtcConfig(),
                observerFor(username),
            ) ?: throw IllegalStateException("PeerConnection не создан")
            // Both transceivers are added before any offer or answer, so every SDP carries one
            // audio and one video m-line in the same order. If start() produced no audio track, an
            // audio transceiver without a track is added instead.
            val audioInit = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            val videoInit = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            // audio: добавляем существующий локальный трек, чтобы сразу был sender;
            // video — пустой sender под демонстрацию экрана.
            val atx = audioTrack?.let { pc.addTransceiver(it, audioInit) }
                ?: pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, audioInit)
            val vtx = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoInit)
            // если демонстрация уже идёт — подключаем трек в sender сразу
            localVideoTrack?.let { vtx.sender.setTrack(it, false) }
            // The peer is stored before the offer, so callbacks that look it up by username can
            // find it.
            val peer = Peer(username, displayName, pc, atx, vtx)
            peers[username] = peer
            if (initiateOffer) createOffer(peer)
            peer
        } catch (e: Throwable) {
            // On failure nothing is stored, so a later call can try again to create the peer.
            listener.onError("Ошибка соединения с $username: ${e.localizedMessage ?: "ошибка"}")
            null
        }
    }

    fun updateDisplayName(username: String, displayName: String) {
        // Changes only an existing peer; unknown usernames are ignored.
        peers[username]?.displayName = displayName
    }

    /** Обрабатывает сигнал (offer/answer/ice) от [from]. Создаёт пир при необходимости. */
    fun handleSignal(from: String, kind: String, payload: String) {
        if (closed || from.isBlank()) return
        // Kinds other than offer, answer and ice fall through and are ignored.
        when (kind) {
            "offer", "answer" -> {
                // An offer or answer from an unknown user creates the peer without an offer of its
                // own, using the username as its display name.
                val peer = peers[from] ?: ensurePeer(from, from, initiateOffer = false) ?: return
                val type = if (kind == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
                peer.pc.setRemoteDescription(
                    object : SimpleSdpObserver() {
                        override fun onSetSuccess() {
                            // After a remote offer the answer is created next, and for that side
                            // buffered candidates are drained later in setLocal. After a remote
                            // answer, buffered candidates are added right away.
                            if (kind == "offer") createAnswer(peer) else mainHandler.post { drainPending(peer) }
                        }
                        override fun onSetFailure(error: String?) {
                            mainHandler.post { listener.onError("Ошибка SDP от $from: ${error ?: "?"}") }
                        }
                    },
                    SessionDescription(type, payload),
                )
            }
            "ice" -> {
                // Malformed payloads decode to null and are dropped without any report.
                val ice = decodeIce(payload) ?: return
                val peer = peers[from]
                // Candidates wait until the remote description exists, because WebRTC needs one
                // before it can add them. Errors thrown by addIceCandidate are swallowed.
                if (peer == null || peer.pc.remoteDescription == null) {
                    pendingIce.getOrPut(from) { mutableListOf() }.add(ice)
                } else {
                    runCatching { peer.pc.addIceCandidate(ice) }
                }
            }
        }
    }

    private fun drainPending(peer: Peer) {
        // remove both returns the queue and deletes it, so each buffered candidate is applied at
        // most once.
        pendingIce.remove(peer.username)?.forEach { runCatching { peer.pc.addIceCandidate(it) } }
    }

    private fun createOffer(peer: Peer) {
        // These are receive constraints for the offer, added alongside the send-receive
        // transceivers, asking the peer for both audio and video.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peer.pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                setLocal(peer, sdp, "offer")
            }
        }, constraints)
    }

    private fun createAnswer(peer: Peer) {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peer.pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                setLocal(peer, sdp, "answer")
            }
        }, constraints)
    }

    private fun setLocal(peer: Peer, sdp: SessionDescription, kind: String) {
        peer.pc.setLocalDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Reads the description back from the connection after it is applied, rather than
                // reusing the sdp argument.
                val local = peer.pc.localDescription ?: return
                mainHandler.post {
                    // If the session was closed while this post was queued, nothing is sent.
                    if (closed) return@post
                    listener.onSignal(peer.username, kind, local.description)
                    // On the answering side this applies candidates that were queued while the
                    // offer was being processed.
                    drainPending(peer)
                }
            }
            override fun onSetFailure(error: String?) {
                mainHandler.post { listener.onError("Не удалось применить SDP: ${error ?: "?"}") }
            }
        }, sdp)
    }

    // ── демонстрация экрана ────────────────────────────────────────────────────

    fun startScreenShare(permissionIntent: Intent) {
        // Only one share can run at a time; a second call while sharing does nothing.
        if (closed || localVideoTrack != null) return
        val f = factory ?: return
        try {
            // Capture frames are delivered on a separate thread owned by this helper. Each object
            // goes into its field as soon as it exists, so the catch below disposes whatever a
            // failed start has made.
            val helper = SurfaceTextureHelper.create("GroupScreenCaptureThread", null).also { surfaceTextureHelper = it }
            val capturer = ScreenCapturerAndroid(
                permissionIntent,
                object : MediaProjection.Callback() {},
            ).also { videoCapturer = it }
            val source = f.createVideoSource(capturer.isScreencast).also { videoSource = it }
            capturer.initialize(helper, appContext, source.capturerObserver)
            // The stream is 1280×720 at 24 fps, taken from the companion constants.
            capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
            val track = f.createVideoTrack("group-screen0", source).also { localVideoTrack = it }
            // подставляем трек в уже существующие трансиверы
            peers.values.forEach { it.videoTransceiver.sender.setTrack(track, false) }
        } catch (e: Throwable) {
            Log.w("GroupCallSession", "screen share failed: ${e.message}")
            // Clears the fields too, so isScreenSharing is false if any step threw.
            stopScreenShare()
            listener.onError("Не удалось начать демонстрацию экрана")
        }
    }

    fun stopScreenShare() {
        // Senders are detached before the track is disposed, and each step is guarded so that one
        // failure does not skip the rest. Because every field may be null, calling this when
        // nothing is shared only clears the senders.
        peers.values.forEach { runCatching { it.videoTransceiver.sender.setTrack(null, false) } }
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { localVideoTrack?.dispose() }
        runCatching { surfaceTextureHelper?.dispose() }
        videoCapturer = null; videoSource = null; localVideoTrack = null; surfaceTextureHelper = null
    }

    val isScreenSharing: Boolean get() = localVideoTrack != null

    // ── уборка ───────────────────────────────────────────────────────────────

    fun removePeer(username: String) {
        // For an unknown name this returns without notifying the listener. For a known one, queued
        // ICE is discarded and "left" is reported.
        val peer = peers.remove(username) ?: return
        pendingIce.remove(username)
        runCatching { peer.pc.dispose() }
        listener.onPeerState(username, "left")
    }

    fun close() {
        // Repeated calls do nothing. The flag is set first, so callbacks that are already queued
        // see it.
        if (closed) return
        closed = true
        // Screen sharing stops while the peers still exist so their senders are cleared; the
        // connections and local audio are disposed next, and the factory last, after everything it
        // created.
        stopScreenShare()
        peers.values.forEach { runCatching { it.pc.dispose() } }
        peers.clear()
        pendingIce.clear()
        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        audioTrack = null; audioSource = null
        factory?.let { runCatching { it.dispose() } }
        factory = null
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun applyAudio(peer: Peer) {
        // With soundOn true, mutedForMe false and volume 0.4, the result is 0.4; soundOn false or
        // mutedForMe true gives 0.0. A track not yet received is skipped, and this runs again when
        // onTrack or onAddStream stores it.
        val v = if (soundOn && !peer.mutedForMe) peer.volume else 0.0
        runCatching { peer.remoteAudio?.setVolume(v) }
    }

    /**
     * Produces a JSON object with sdp, sdpMid and sdpMLineIndex, which decodeIce reverses.
     */
    private fun encodeIce(c: IceCandidate): String = JSON.encodeToString(
        IcePayload.serializer(),
        IcePayload(c.sdp, c.sdpMid, c.sdpMLineIndex),
    )

    /**
     * A missing sdpMid becomes null and a missing sdpMLineIndex becomes 0; unknown keys are
     * ignored, and any parse error yields null.
     */
    private fun decodeIce(payload: String): IceCandidate? = runCatching {
        val parsed = JSON.decodeFromString(IcePayload.serializer(), payload)
        IceCandidate(parsed.sdpMid, parsed.sdpMLineIndex, parsed.sdp)
    }.getOrNull()

    /**
     * Acts only on connection state, local candidates and remote tracks, and ignores every other
     * event. Each handled event is posted to the main thread.
     */
    private fun observerFor(username: String): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            // Other states, such as NEW, CONNECTING or CLOSED, produce no callback.
            val state = when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> "connected"
                PeerConnection.PeerConnectionState.DISCONNECTED -> "disconnected"
                PeerConnection.PeerConnectionState.FAILED -> "failed"
                else -> return
            }
            mainHandler.post { listener.onPeerState(username, state) }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            mainHandler.post {
                // closed is checked when the post runs, so candidates gathered just before close()
                // are not sent.
                if (!closed) listener.onSignal(username, "ice", encodeIce(candidate))
            }
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) {
            stream ?: return
            mainHandler.post {
                // A peer removed before the post runs is skipped.
                val peer = peers[username] ?: return@post
                // Only the first audio track and the first video track of the stream are used.
                stream.audioTracks.firstOrNull()?.let { peer.remoteAudio = it; applyAudio(peer) }
                stream.videoTracks.firstOrNull()?.let {
                    peer.remoteVideo = it
                    listener.onRemoteVideo(username, it)
                }
            }
        }
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(dataChannel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) = Unit
        override fun onTrack(transceiver: RtpTransceiver?) {
            // Stores tracks as the transceivers report them; whichever of this and onAddStream
            // runs later is the one that sets the field.
            val track = transceiver?.receiver?.track() ?: return
            mainHandler.post {
                val peer = peers[username] ?: return@post
                when (track) {
                    is AudioTrack -> { peer.remoteAudio = track; applyAudio(peer) }
                    is VideoTrack -> { peer.remoteVideo = track; listener.onRemoteVideo(username, track) }
                }
            }
        }
    }

    /**
     * An empty SdpObserver, so callers override only the events they need. Events not overridden
     * are ignored, such as the create failures in createOffer and createAnswer.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * The wire form of one ICE candidate, exchanged through onSignal and handleSignal with kind
     * "ice".
     */
    @Serializable
    private data class IcePayload(
        val sdp: String,
        val sdpMid: String? = null,
        val sdpMLineIndex: Int = 0,
    )

    private companion object {
        /**
         * A lenient parser shared by encodeIce and decodeIce.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        const val CAPTURE_WIDTH = 1280
        const val CAPTURE_HEIGHT = 720
        const val CAPTURE_FPS = 24
    }
}
