package com.cynovex.hxtalk.call

import livekit.org.webrtc.PeerConnection

/** Returns a relay-only RTC configuration for debug relay diagnostics, otherwise null. */
internal fun diagnosticRtcConfiguration(
    debugBuild: Boolean,
    relayDiagnostic: Boolean
) = if (debugBuild && relayDiagnostic) {
    // No ICE servers are given here; RELAY limits the connection to relay candidates.
    PeerConnection.RTCConfiguration(emptyList()).apply {
        iceTransportsType = PeerConnection.IceTransportsType.RELAY
    }
} else {
    null
}
