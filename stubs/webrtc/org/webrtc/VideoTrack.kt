/* Stand-in for the WebRTC library: a video track that keeps the sinks attached to it; no frames flow. */
package org.webrtc

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, MediaType.MEDIA_TYPE_VIDEO) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    override fun dispose() {
        sinks.clear()
    }
}
