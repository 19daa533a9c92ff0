/* Stand-in for the WebRTC library: the result callbacks of creating and applying session descriptions. */
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}
