/* Stand-in for the WebRTC library: what a capturer reports its start and stop to. */
package org.webrtc

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}
