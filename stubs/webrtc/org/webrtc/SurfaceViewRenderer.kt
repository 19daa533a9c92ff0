/* Stand-in for the WebRTC library: the video view that layouts place; it never draws a frame. */
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewRenderer : SurfaceView, VideoSink {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Set by init and cleared by release; a released renderer would show nothing until init runs again. */
    private var initialized = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        check(!initialized) { "Already initialized" }
        initialized = true
    }

    fun release() {
        initialized = false
    }
}
