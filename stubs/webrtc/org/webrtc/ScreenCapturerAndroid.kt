/* Stand-in for the WebRTC library: a screen capturer that reports start and stop to its observer; no frames flow. */
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

class ScreenCapturerAndroid(
    mediaProjectionPermissionResultData: Intent,
    mediaProjectionCallback: MediaProjection.Callback,
) {
    private var observer: CapturerObserver? = null
    private var capturing = false

    val isScreencast = true

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    /**
     * This ignores size and rate and reports success at once, starting no MediaProjection, unlike
     * the real capturer.
     */
    fun startCapture(width: Int, height: Int, framerate: Int) {
        val o = checkNotNull(observer) { "ScreenCapturerAndroid is not initialized" }
        capturing = true
        o.onCapturerStarted(true)
    }

    fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
    }

    fun dispose() {
        stopCapture()
        observer = null
    }
}
