/* Stand-in for the WebRTC library: a sender and receiver pair of one media kind; mid is set once negotiated. */
package org.webrtc

class RtpTransceiver internal constructor(
    internal val mediaType: MediaStreamTrack.MediaType,
    internal val direction: RtpTransceiverDirection,
    val sender: RtpSender,
) {
    enum class RtpTransceiverDirection(internal val send: Boolean, internal val recv: Boolean) {
        SEND_RECV(true, true),
        RECV_ONLY(false, true),
    }

    class RtpTransceiverInit(internal val direction: RtpTransceiverDirection)

    val receiver = RtpReceiver()
    internal var mid: String? = null
}
