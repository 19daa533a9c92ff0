/* Stand-in for the WebRTC library: key-value constraints for offers, answers and sources. */
package org.webrtc

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory: MutableList<KeyValuePair> = ArrayList()
}
