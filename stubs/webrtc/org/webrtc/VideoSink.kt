/* Stand-in for the WebRTC library: a receiver of video frames; none flow here, so it has no members. */
package org.webrtc

interface VideoSink
