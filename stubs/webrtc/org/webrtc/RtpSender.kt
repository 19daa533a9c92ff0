/* Stand-in for the WebRTC library: the sending half of a transceiver, holding the local track it sends. */
package org.webrtc

class RtpSender internal constructor(private var track: MediaStreamTrack?, internal val streamIds: List<String>) {
    fun track(): MediaStreamTrack? = track

    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        this.track = track
        return true
    }
}
