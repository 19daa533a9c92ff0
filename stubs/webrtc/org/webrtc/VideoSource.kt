/* Stand-in for the WebRTC library: a video source fed by a capturer through its capturerObserver. */
package org.webrtc

class VideoSource internal constructor() {
    /** Takes the capturer's start and stop; no frames arrive, so there is nothing to keep. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
    }

    fun dispose() {}
}
