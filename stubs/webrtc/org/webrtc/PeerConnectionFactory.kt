/* Stand-in for the WebRTC library: makes peer connections, sources and tracks once initialize() has run. */
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    /** Null once the factory is disposed. */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(rtcConfig, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = live { AudioSource() }

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = live { AudioTrack(id) }

    fun createVideoSource(isScreencast: Boolean): VideoSource = live { VideoSource() }

    /**
     * The source is ignored, so no frames from it ever reach the track, unlike with the real
     * factory.
     */
    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = live { VideoTrack(id) }

    fun dispose() {
        disposed = true
    }

    private fun <T> live(create: () -> T): T {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        return create()
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // The options are ignored, and no native library is loaded here.
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
