/* Stand-in for the WebRTC library: a media track that keeps its id, kind and enabled flag; no media flows. */
package org.webrtc

open class MediaStreamTrack internal constructor(internal val id: String, internal val kind: MediaType) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var enabled = true

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    open fun dispose() {}
}
