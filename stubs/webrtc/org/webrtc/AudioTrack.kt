/* Stand-in for the WebRTC library: an audio track that keeps the playback volume set on it. */
package org.webrtc

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, MediaType.MEDIA_TYPE_AUDIO) {
    var volume = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}
