/*
 * Runs one WebRTC audio call with optional screen sharing, from building the peer connection
 * through the SDP exchange to teardown. An outgoing call goes createPeer, createOffer, setLocal;
 * an incoming call goes createPeer, setRemoteOffer, createAnswer, setLocal. In both cases the
 * local description reaches the Listener once, after ICE gathering completes or a fixed wait, so
 * candidates travel inside the SDP text. Remote tracks and connection states are posted to the
 * Listener on the main thread, and the remote audio track is kept so volume settings can be
 * reapplied. close() is final: the closed flag turns later calls into no-ops.
 */
package com.example.messapp

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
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

class CallSession(
    context: Context,
    private val listener: Listener,
) {
    /**
     * onLocalDescription, onConnected, onDisconnected and the remote-track callbacks always run on
     * the main looper. onFailed may come from the caller's thread or from inside an SDP observer
     * callback.
     */
    interface Listener {
        /**
         * sdp is the full description text. type is the canonical lowercase form, "offer" or
         * "answer".
         */
        fun onLocalDescription(sdp: String, type: String)
        fun onConnected()
        fun onDisconnected()
        fun onFailed(message: String)
        fun onRemoteAudioTrack(track: AudioTrack) {}
        fun onRemoteVideoTrack(track: VideoTrack) {}
    }

    private companion object {
        // Параметры захвата экрана: 1280x720 @24fps.
        const val CAPTURE_WIDTH = 1280
        const val CAPTURE_HEIGHT = 720
        const val CAPTURE_FPS = 24

        // Ждём сбор ICE-кандидатов лишь до этого момента, затем отдаём offer/answer как есть.
        const val ICE_WAIT_MS = 3200L
    }

    /**
     * A no-op base class lets each anonymous observer override only the callbacks it needs.
     */
    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * The ICE timer and every forwarded peer event run through this handler. As a result,
     * deliverLocalDescription only ever runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val appContext = context.applicationContext

    /**
     * Created lazily by createPeer and reused there. close() disposes it last, after everything it
     * produced.
     */
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null

    // Видео (демонстрация экрана): source + захват экрана + трек + трансивер,
    // куда подаётся трек.
    private var videoSource: VideoSource? = null
    private var videoCapturer: ScreenCapturerAndroid? = null
    private var localVideoTrack: VideoTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoTransceiver: RtpTransceiver? = null

    // Аудио собеседника и параметры его громкости.
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * Kept within 0.0..1.0 by setPeerVolume. It survives muting, so unmuting restores the previous
     * level.
     */
    private var peerVolume = 1.0
    private var peerMuted = false
    private var soundOn = true

    // Однократная доставка local description: offer/answer уходит ровно один раз,
    // даже если ICE-таймаут и onIceGatheringChange(COMPLETE) сработают оба.
    private var localDescriptionDelivered = false

    /**
     * Set once by close() and never reset, so a session cannot be restarted.
     */
    private var closed = false

    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending timeout.
     */
    private val iceTimeout = Runnable { deliverLocalDescription() }

    /**
     * If createPeer fails, it has already reported onFailed and closed the session, so no offer is
     * attempted.
     */
    fun startOutgoing() {
        if (!createPeer()) return
        createOffer()
    }

    /**
     * A blank offer is rejected before any native object is created.
     */
    fun startIncoming(offerSdp: String) {
        if (offerSdp.isBlank()) {
            listener.onFailed("Нет данных соединения")
            return
        }
        if (!createPeer()) return
        setRemoteOffer(offerSdp)
    }

    /**
     * Used by the calling side once the remote answer arrives. It does nothing before createPeer
     * or after close, because peerConnection is null then.
     */
    fun setRemoteAnswer(sdp: String) {
        if (closed) return
        peerConnection?.setRemoteDescription(
            object : SimpleSdpObserver() {
                override fun onSetFailure(error: String?) {
                    listener.onFailed("Не удалось принять answer: ${error ?: "ошибка"}")
                }
            },
            SessionDescription(SessionDescription.Type.ANSWER, sdp)
        )
    }

    /**
     * The mute state is not stored. A call made before createPeer creates the track therefore has
     * no effect.
     */
    fun setMuted(muted: Boolean) {
        // Микрофонный трек уже создан, поэтому управляем отправкой напрямую через enabled.
        audioTrack?.setEnabled(!muted)
    }

    // Громкость/приглушение трека собеседника (0..1). При заглушении значение принудительно 0.
    fun setPeerVolume(value: Double) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        peerVolume = value.coerceIn(0.0, 1.0)
        applyPeerAudio()
    }

    fun setPeerMuted(muted: Boolean) {
        peerMuted = muted
        applyPeerAudio()
    }

    // Общий тумблер звука. При soundOn=false трек собеседника принудительно 0,
    // иначе применяются peerVolume/peerMuted.
    fun setSoundOn(on: Boolean) {
        soundOn = on
        applyPeerAudio()
    }

    private fun applyPeerAudio() {
        // For example, with soundOn true, peerMuted false and peerVolume 0.6, the result is 0.6.
        // If either flag blocks sound, the result is 0.0 while peerVolume stays 0.6.
        val volume = if (!soundOn || peerMuted) 0.0 else peerVolume
        // Before a remote audio track arrives, this does nothing. The stored settings are applied
        // later, when onAddStream or onTrack assigns the track.
        try { remoteAudioTrack?.setVolume(volume) } catch (_: Throwable) {}
    }

    // Запустить демонстрацию экрана на уже идущем соединении: трек подставляется
    // в видео-трансивер, созданный в createPeer, без renegotiation.
    fun startScreenShare(permissionIntent: Intent) {
        // Returns silently when the session is closed, before createPeer has made the factory, or
        // when sharing is already active.
        if (closed) return
        val pcFactory = factory ?: return
        if (localVideoTrack != null) return
        // Любая ошибка при запуске захвата сворачивает демонстрацию и пробрасывается дальше.
        try {
            // The helper's thread delivers captured frames. The null argument means no shared EGL
            // context is used.
            // Each object goes into its field as soon as it exists, so the catch below disposes
            // whatever a failed start has made.
            val helper = SurfaceTextureHelper.create("ScreenCaptureThread", null).also { surfaceTextureHelper = it }
            val capturer = ScreenCapturerAndroid(permissionIntent, object : MediaProjection.Callback() {})
                .also { videoCapturer = it }
            val source = pcFactory.createVideoSource(capturer.isScreencast).also { videoSource = it }
            // initialize must precede startCapture. It wires the capturer's output into the source
            // through capturerObserver.
            capturer.initialize(helper, appContext, source.capturerObserver)
            capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)

            // Built only after capture has started, from the same source that receives the frames.
            val track = pcFactory.createVideoTrack("screen0", source).also { localVideoTrack = it }
            // Трек подаётся в существующий sender; владение треком остаётся у нас
            // (освобождается в stopScreenShare).
            videoTransceiver?.sender?.setTrack(track, /* takeOwnership = */ false)
        } catch (t: Throwable) {
            Log.w("CallSession", "screen share failed: ${t.message}")
            // Clears the fields too, so isScreenSharing is false after a failed start.
            stopScreenShare()
            // Rethrowing hands the original exception to the caller after cleanup.
            throw t
        }
    }

    /**
     * The track is detached from the sender first, so the sender no longer uses it when it is
     * disposed. Capture stops before the capturer is disposed, and the helper goes last.
     * videoTransceiver is kept, so sharing can start again.
     */
    fun stopScreenShare() {
        // Каждый шаг в try/catch, чтобы ошибка одного не помешала остальным;
        // поля обнуляются в любом случае.
        try { videoTransceiver?.sender?.setTrack(null, /* takeOwnership = */ false) } catch (_: Throwable) {}
        try { videoCapturer?.stopCapture() } catch (_: Throwable) {}
        try { videoCapturer?.dispose() } catch (_: Throwable) {}
        try { videoSource?.dispose() } catch (_: Throwable) {}
        try { localVideoTrack?.dispose() } catch (_: Throwable) {}
        try { surfaceTextureHelper?.dispose() } catch (_: Throwable) {}
        videoCapturer = null
        videoSource = null
        localVideoTrack = null
        surfaceTextureHelper = null
    }

    /**
     * True from a successful startScreenShare until stopScreenShare or close.
     */
    fun isScreenSharing(): Boolean = localVideoTrack != null

    /**
     * Repeated calls return at once. The timer is cancelled first, so no description is delivered
     * after closing. Teardown then runs in order: screen share, peer connection, local audio track
     * and source, and the factory last. remoteAudioTrack is only dropped, not disposed here.
     */
    fun close() {
        if (closed) return
        closed = true
        mainHandler.removeCallbacks(iceTimeout)
        // Каждый native-вызов в try/catch, чтобы close() никогда не бросал.
        stopScreenShare()
        val pc = peerConnection
        // The field is cleared before dispose, so every other method sees null from this point on.
        peerConnection = null
        if (pc != null) {
            try { pc.dispose() } catch (_: Throwable) {}
        }
        try { audioTrack?.dispose() } catch (_: Throwable) {}
        audioTrack = null
        remoteAudioTrack = null
        try { audioSource?.dispose() } catch (_: Throwable) {}
        audioSource = null
        val f = factory
        factory = null
        if (f != null) {
            try { f.dispose() } catch (_: Throwable) {}
        }
    }

    /**
     * Returns false if the session is closed or any step throws. On failure it reports onFailed
     * and calls close(), which makes the session permanently unusable.
     */
    private fun createPeer(): Boolean {
        if (closed) return false
        return try {
            val pcFactory = factory ?: WebRtc.createFactory(appContext).also { factory = it }
            // A null PeerConnection is turned into an exception, so the single catch below handles
            // it together with every other failure.
            val pc = pcFactory.createPeerConnection(WebRtc.createRtcConfig(), peerObserver)
                ?: throw IllegalStateException("Не удалось создать PeerConnection")
            peerConnection = pc

            val audioSource = pcFactory.createAudioSource(MediaConstraints())
            val track = pcFactory.createAudioTrack("audio0", audioSource)
            this.audioSource = audioSource
            audioTrack = track
            // The audio track is added before the video transceiver, so the session description
            // lists audio ahead of video.
            pc.addTrack(track, listOf("stream0"))

            // Один постоянный видео-трансивер (SEND_RECV), созданный до установки
            // соединения. startScreenShare/stopScreenShare только подставляют/убирают
            // трек через его sender.
            videoTransceiver = pc.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            )
            true
        } catch (t: Throwable) {
            listener.onFailed("Не удалось запустить WebRTC: ${t.localizedMessage ?: "ошибка"}")
            close()
            false
        }
    }

    private fun createOffer() {
        // Asks to receive both audio and video even when no local video is being sent yet.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peerConnection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) {
                    listener.onFailed("Не удалось создать offer")
                } else {
                    // Failures are reported with the library's error text, or "ошибка" when the
                    // error is null.
                    setLocal(sdp)
                }
            }

            override fun onCreateFailure(error: String?) {
                listener.onFailed("Не удалось создать offer: ${error ?: "ошибка"}")
            }
        }, constraints)
    }

    private fun setRemoteOffer(sdp: String) {
        peerConnection?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // The answer is created only after the remote offer has been applied, since an
                // answer needs a remote offer.
                createAnswer()
            }

            override fun onSetFailure(error: String?) {
                listener.onFailed("Не удалось принять offer: ${error ?: "ошибка"}")
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun createAnswer() {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peerConnection?.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) {
                    listener.onFailed("Не удалось создать answer")
                } else {
                    setLocal(sdp)
                }
            }

            override fun onCreateFailure(error: String?) {
                listener.onFailed("Не удалось создать answer: ${error ?: "ошибка"}")
            }
        }, constraints)
    }

    /**
     * Applying the description starts ICE gathering, but nothing is sent yet. Each successful call
     * restarts the ICE_WAIT_MS timer.
     */
    private fun setLocal(sdp: SessionDescription) {
        peerConnection?.setLocalDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                mainHandler.removeCallbacks(iceTimeout)
                mainHandler.postDelayed(iceTimeout, ICE_WAIT_MS)
            }

            override fun onSetFailure(error: String?) {
                listener.onFailed("Не удалось применить SDP: ${error ?: "ошибка"}")
            }
        }, sdp)
    }

    /**
     * Whichever comes first delivers: the gathering-complete post or the timer. For example, if
     * gathering completes at 1.5 s, delivery happens then and the timer is cancelled. Otherwise
     * delivery happens at 3.2 s with whatever candidates exist by then.
     */
    private fun deliverLocalDescription() {
        if (closed || localDescriptionDelivered) return
        // Reads peerConnection.localDescription at delivery time rather than the sdp given to
        // setLocal, so the candidates gathered so far are included. If it is still null, the flag
        // stays unset and a later trigger can deliver.
        val local = peerConnection?.localDescription ?: return
        localDescriptionDelivered = true
        mainHandler.removeCallbacks(iceTimeout)
        listener.onLocalDescription(local.description, local.type.canonicalForm())
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit

        // Only CONNECTED, DISCONNECTED and FAILED reach the listener. The other states are
        // ignored.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED ->
                    mainHandler.post { listener.onConnected() }
                PeerConnection.PeerConnectionState.DISCONNECTED ->
                    mainHandler.post { listener.onDisconnected() }
                PeerConnection.PeerConnectionState.FAILED ->
                    mainHandler.post { listener.onFailed("Соединение прервано") }
                else -> Unit
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            // Сбор ICE завершён — не ждём таймаут, отдаём local description сразу.
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                // Posting rather than calling directly keeps delivery on the main thread, like the
                // timer.
                mainHandler.post { deliverLocalDescription() }
            }
        }

        override fun onIceCandidate(candidate: IceCandidate?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) {
            // Первый аудиотрек запоминается для управления громкостью, первый видеотрек
            // передаётся в UI.
            stream ?: return
            stream.audioTracks.firstOrNull()?.let { track ->
                remoteAudioTrack = track
                // Applies the current volume settings to a track that arrives after they were
                // changed.
                applyPeerAudio()
                mainHandler.post { listener.onRemoteAudioTrack(track) }
            }
            stream.videoTracks.firstOrNull()?.let { track ->
                mainHandler.post { listener.onRemoteVideoTrack(track) }
            }
        }
        override fun onRemoveStream(stream: MediaStream?) = Unit

        // onTrack срабатывает для каждого трека — маршрутизация аудио/видео по типу трека.
        override fun onTrack(transceiver: RtpTransceiver?) {
            transceiver ?: return
            // A receiver without a track ends the callback. Tracks of any other type are ignored.
            when (val track = transceiver.receiver?.track() ?: return) {
                is AudioTrack -> {
                    // A newer remote audio track replaces the stored one, and the volume settings
                    // are applied to it.
                    remoteAudioTrack = track
                    applyPeerAudio()
                    mainHandler.post { listener.onRemoteAudioTrack(track) }
                }
                is VideoTrack ->
                    mainHandler.post { listener.onRemoteVideoTrack(track) }
            }
        }
        override fun onDataChannel(dataChannel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() {
            // Видео подставляется через sender существующего трансивера, поэтому
            // renegotiation не выполняется.
        }
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) = Unit
    }
}
