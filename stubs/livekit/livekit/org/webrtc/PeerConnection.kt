// Stand-in for livekit.org.webrtc.PeerConnection (LiveKit's WebRTC build): only the RTC configuration
// the app hands to ConnectOptions. The signalling-only stand-in opens no peer connection.
package livekit.org.webrtc

class PeerConnection private constructor() {
    class IceServer(val urls: List<String>)

    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var iceTransportsType: IceTransportsType = IceTransportsType.ALL
    }
}
