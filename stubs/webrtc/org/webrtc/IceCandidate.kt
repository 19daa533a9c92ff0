/* Stand-in for the WebRTC library: one ICE candidate line and the m-section it belongs to. */
package org.webrtc

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)
