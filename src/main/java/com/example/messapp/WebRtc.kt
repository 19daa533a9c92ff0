/*
 * Builds the WebRTC objects that CallSession and GroupCallSession share: one peer connection
 * factory per session, after the one-time library initialisation, and the configuration for its
 * peer connections. Unified Plan is required, because both sessions add transceivers. No ICE
 * servers are listed, so candidates are the device's own host addresses.
 */
package com.example.messapp

import android.content.Context
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

object WebRtc {
    @Volatile
    private var initialized = false

    @Synchronized
    fun createFactory(context: Context): PeerConnectionFactory {
        if (!initialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            initialized = true
        }
        return PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun createRtcConfig(): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
}
