/* Stand-in for the WebRTC library: the video view that layouts place; it never draws a frame. */
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewRenderer : SurfaceView, VideoSink {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun release() {}
}
