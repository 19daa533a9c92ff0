/* Stand-in for the WebRTC library: an offer or answer and its SDP text. */
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, ANSWER;

        fun canonicalForm(): String = name.lowercase()
    }
}
