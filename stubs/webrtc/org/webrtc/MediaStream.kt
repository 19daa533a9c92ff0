/* Stand-in for the WebRTC library: the remote tracks of one stream id, as onAddTrack hands them over. */
package org.webrtc

class MediaStream internal constructor(val audioTracks: List<AudioTrack>, val videoTracks: List<VideoTrack>)
