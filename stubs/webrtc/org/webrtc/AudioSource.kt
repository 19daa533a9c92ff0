/* Stand-in for the WebRTC library: the microphone source behind a local audio track; nothing is recorded. */
package org.webrtc

class AudioSource internal constructor() {
    fun dispose() {}
}
