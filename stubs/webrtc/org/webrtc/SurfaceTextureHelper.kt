/* Stand-in for the WebRTC library: the helper that captured frames would pass through; none do. */
package org.webrtc

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}
