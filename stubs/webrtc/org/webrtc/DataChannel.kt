/* Stand-in for the WebRTC library: named only by PeerConnection.Observer; no channel is ever opened. */
package org.webrtc

class DataChannel private constructor()
