/* Stand-in for the WebRTC library: the shared EGL context that renderers take; nothing is allocated. */
package org.webrtc

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    fun release() {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
