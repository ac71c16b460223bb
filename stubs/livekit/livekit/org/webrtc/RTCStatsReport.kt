// Stand-in for livekit.org.webrtc's stats types (LiveKit's WebRTC build): RTCStats, RTCStatsReport and
// RTCStatsCollectorCallback, as the Room stand-in delivers them.
package livekit.org.webrtc

class RTCStats(
    val timestampUs: Double,
    val type: String,
    val id: String,
    val members: Map<String, Any>,
)

class RTCStatsReport(
    val timestampUs: Double,
    val statsMap: Map<String, RTCStats>,
)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
