/*
 * Stand-in for the WebRTC library: a peer connection that writes and reads SDP text for its transceivers,
 * gathers one host candidate per local description and connects once both descriptions are set; no media flows.
 * Every observer callback runs synchronously on the calling thread, and none runs after dispose().
 */
package org.webrtc

import kotlin.random.Random

class PeerConnection internal constructor(rtcConfig: RTCConfiguration, private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }
    enum class IceConnectionState { CONNECTED }
    enum class IceGatheringState { GATHERING, COMPLETE }
    enum class PeerConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

    class IceServer private constructor()

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onStandardizedIceConnectionChange(newState: IceConnectionState?)
        fun onConnectionChange(newState: PeerConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
        fun onTrack(transceiver: RtpTransceiver?)
    }

    private val unifiedPlan = rtcConfig.sdpSemantics == SdpSemantics.UNIFIED_PLAN
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val transceivers = mutableListOf<RtpTransceiver>()
    /** The audio and video m-sections of the remote description, each as its lines. */
    private var remoteSections = emptyList<List<String>>()
    private var signalingState = SignalingState.STABLE
    private var connected = false
    private var disposed = false

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    /**
     * Unlike the real library, adding a track or transceiver here never fires
     * onRenegotiationNeeded, so nothing prompts the caller to create a new offer.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        add(track.kind, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, track, streamIds).sender

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        check(unifiedPlan) { "AddTransceiver is only available with Unified Plan SdpSemantics." }
        return add(track.kind, init.direction, track, emptyList())
    }

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        check(unifiedPlan) { "AddTransceiver is only available with Unified Plan SdpSemantics." }
        return add(mediaType, init.direction, null, emptyList())
    }

    /**
     * The constraints are ignored, so OfferToReceiveAudio or OfferToReceiveVideo adds no receive
     * section as it does in the real library. Mids are numbered, and each transceiver gets its own
     * section even under Plan B, where the real library puts tracks of one kind into a single
     * section named by that kind.
     */
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (disposed) return
        for (t in transceivers) if (t.mid == null) {
            t.mid = generateSequence(0) { it + 1 }.map { it.toString() }.first { m -> transceivers.none { it.mid == m } }
        }
        val sections = transceivers.map { it to attrFor(it.direction.send, it.direction.recv) }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(sections)))
    }

    /** Answers each m-section of the remote offer with the transceiver matched to it. */
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (disposed) return
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
            return
        }
        val sections = remoteSections.map { s ->
            val t = transceivers.first { it.mid == s.attr("mid") }
            val remote = s.directionAttr()
            t to attrFor(t.direction.send && "recv" in remote, t.direction.recv && "send" in remote)
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(sections)))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (disposed) return
        val offer = sdp.type == SessionDescription.Type.OFFER
        val error = when {
            !sdp.description.startsWith("v=0") -> "Failed to parse SessionDescription."
            offer && signalingState == SignalingState.HAVE_REMOTE_OFFER -> wrongState()
            !offer && signalingState != SignalingState.HAVE_REMOTE_OFFER -> wrongState()
            else -> null
        }
        if (error != null) {
            sdpObserver.onSetFailure(error)
            return
        }
        localDescription = sdp
        setSignalingState(if (offer) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        live { sdpObserver.onSetSuccess() }
        gatherIce()
        checkConnected()
    }

    /** Gives each remote m-section's transceiver a new remote track; a remote offer may add RECV_ONLY transceivers. */
    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (disposed) return
        val offer = sdp.type == SessionDescription.Type.OFFER
        val sections = blocks(sdp.description).drop(1).filter { kindOf(it) != null }
        val error = when {
            !sdp.description.startsWith("v=0") -> "Failed to parse SessionDescription."
            sections.any { it.attr("mid") == null } -> "Failed to parse SessionDescription: an m-section has no a=mid."
            offer && signalingState == SignalingState.HAVE_LOCAL_OFFER -> wrongState()
            !offer && signalingState != SignalingState.HAVE_LOCAL_OFFER -> wrongState()
            !offer && sections.any { s -> transceivers.none { it.mid == s.attr("mid") } } -> "The answer has an m-section that was not offered."
            else -> null
        }
        if (error != null) {
            sdpObserver.onSetFailure(error)
            return
        }
        remoteDescription = sdp
        remoteSections = sections
        setSignalingState(if (offer) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        for (s in sections) {
            val kind = kindOf(s)!!
            val mid = s.attr("mid")!!
            val t = transceivers.firstOrNull { it.mid == mid && it.mediaType == kind }
                ?: transceivers.firstOrNull { it.mid == null && it.mediaType == kind }
                ?: add(kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null, emptyList())
            t.mid = mid
            val msid = s.attr("msid")
            val trackId = msid?.substringAfter(' ') ?: "remote-$mid"
            val track = if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) AudioTrack(trackId) else VideoTrack(trackId)
            t.receiver.remoteTrack = track
            val streams = if (msid == null) emptyArray() else arrayOf(MediaStream(listOfNotNull(track as? AudioTrack), listOfNotNull(track as? VideoTrack)))
            live { observer.onAddTrack(t.receiver, streams) }
            live { observer.onTrack(t) }
        }
        live { sdpObserver.onSetSuccess() }
        checkConnected()
    }

    /** False before a remote description exists; a kept candidate becomes an a=candidate line of it. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val remote = remoteDescription
        if (disposed || remote == null) return false
        remoteDescription = withCandidate(remote, candidate) ?: return false
        return true
    }

    /**
     * This only sets a flag. The real dispose() closes the connection and disposes its senders,
     * receivers and transceivers, but nothing here is closed or disposed, and no closed state is
     * reported. Later negotiation calls just return without any callback.
     */
    fun dispose() {
        disposed = true
    }

    private fun add(
        kind: MediaStreamTrack.MediaType,
        direction: RtpTransceiver.RtpTransceiverDirection,
        track: MediaStreamTrack?,
        streamIds: List<String>,
    ): RtpTransceiver = RtpTransceiver(kind, direction, RtpSender(track, streamIds)).also { transceivers.add(it) }

    private fun live(callback: () -> Unit) {
        if (!disposed) callback()
    }

    private fun wrongState() = "Called in wrong state: ${signalingState.name.lowercase().replace('_', '-')}"

    private fun setSignalingState(state: SignalingState) {
        if (state == signalingState) return
        signalingState = state
        live { observer.onSignalingChange(state) }
    }

    private fun gatherIce() {
        live { observer.onIceGatheringChange(IceGatheringState.GATHERING) }
        val port = Random.nextInt(49152, 65536)
        // The candidate is always a loopback host address on a random port, and iceServers is
        // never read. The real library gathers candidates from the device's interfaces and the
        // configured servers.
        val candidate = IceCandidate("0", 0, "candidate:${Random.nextInt(1, Int.MAX_VALUE)} 1 udp 2122260223 127.0.0.1 $port typ host")
        localDescription = localDescription?.let { withCandidate(it, candidate) ?: it }
        live { observer.onIceCandidate(candidate) }
        live { observer.onIceGatheringChange(IceGatheringState.COMPLETE) }
    }

    /**
     * No checking state comes before CONNECTED. The connected flag never resets, so nothing later
     * reports DISCONNECTED or FAILED, as the real library does when the network changes.
     */
    private fun checkConnected() {
        if (connected || localDescription == null || remoteDescription == null) return
        connected = true
        live { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
        live { observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED) }
        live { observer.onConnectionChange(PeerConnectionState.CONNECTING) }
        live { observer.onConnectionChange(PeerConnectionState.CONNECTED) }
    }

    /** The session part, then one m-section per transceiver with its direction attribute. */
    private fun sdp(sections: List<Pair<RtpTransceiver, String>>): String = buildString {
        // The text has no ice-ufrag, ice-pwd or fingerprint lines and one fixed codec per kind.
        // Real SDP always carries those lines and offers many codecs.
        append("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${sections.joinToString(" ") { it.first.mid!! }}\r\n")
        for ((t, direction) in sections) {
            val audio = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            append(if (audio) "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" else "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
            append("c=IN IP4 0.0.0.0\r\na=mid:${t.mid}\r\na=$direction\r\n")
            t.sender.track()?.let { append("a=msid:${t.sender.streamIds.firstOrNull() ?: "-"} ${it.id}\r\n") }
            append(if (audio) "a=rtpmap:111 opus/48000/2\r\n" else "a=rtpmap:96 VP8/90000\r\n")
        }
    }

    private fun attrFor(send: Boolean, recv: Boolean) = when {
        send && recv -> "sendrecv"
        send -> "sendonly"
        recv -> "recvonly"
        else -> "inactive"
    }

    /** Adds the candidate's line to the m-section named by its sdpMid (or index); null if there is none. */
    private fun withCandidate(description: SessionDescription, candidate: IceCandidate): SessionDescription? {
        val blocks = blocks(description.description)
        val sections = blocks.drop(1)
        val section = sections.firstOrNull { it.attr("mid") == candidate.sdpMid }
            ?: sections.getOrNull(candidate.sdpMLineIndex) ?: return null
        section.add("a=" + candidate.sdp)
        return SessionDescription(description.type, blocks.flatten().joinToString("\r\n", postfix = "\r\n"))
    }

    /** The session lines, then each m-section's lines. */
    private fun blocks(text: String): List<MutableList<String>> {
        val blocks = mutableListOf(mutableListOf<String>())
        for (line in text.lines().filter { it.isNotBlank() }) {
            if (line.startsWith("m=")) blocks.add(mutableListOf())
            blocks.last().add(line)
        }
        return blocks
    }

    private fun kindOf(section: List<String>) = when (section.first().substringAfter("m=").substringBefore(' ')) {
        "audio" -> MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        "video" -> MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        else -> null
    }

    private fun List<String>.attr(name: String) = firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')

    private fun List<String>.directionAttr() =
        map { it.removePrefix("a=") }.firstOrNull { it in listOf("sendrecv", "sendonly", "recvonly", "inactive") } ?: "sendrecv"
}
