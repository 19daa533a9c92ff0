/* Stand-in for the WebRTC library: renderer helpers, of which only the event interface is used. */
package org.webrtc

class RendererCommon private constructor() {
    /** Frame events; no frames are rendered here, so it has no members. */
    interface RendererEvents
}
