/* Stand-in for the WebRTC library: the receiving half of a transceiver, holding the remote track once one arrives. */
package org.webrtc

class RtpReceiver internal constructor() {
    internal var remoteTrack: MediaStreamTrack? = null

    fun track(): MediaStreamTrack? = remoteTrack
}
