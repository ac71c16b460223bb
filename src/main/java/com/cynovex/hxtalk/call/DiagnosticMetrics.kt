/*
 * Reduces one WebRTC stats snapshot into a flat map of connection and audio metrics for one role.
 * reduce finds the selected candidate pair through the transport's selectedCandidatePairId, or
 * else through a lone pair flagged selected. It resolves that pair's local and remote candidates
 * and keeps string fields only when they match fixed allowed sets. Audio RTP rows get totals plus
 * deltas against totals stored in previous by the earlier call for the same role, so calls per
 * role must come in time order.
 */
package com.cynovex.hxtalk.call

internal class DiagnosticMetrics {
    // Last totals per "role:statId", used to compute per-interval deltas.
    private val previous = mutableMapOf<String, Map<String, Double>>()

    fun reduce(role: String, rows: List<DiagnosticStat>): Map<String, Any?> {
        // Any other role throws IllegalArgumentException; the role prefixes keys in previous, so
        // publisher and subscriber baselines never mix.
        require(role == "publisher" || role == "subscriber")
        val lookup = rows.associateBy { it.id }
        fun number(row: DiagnosticStat?, name: String): Double? =
            (row?.members?.get(name) as? Number)?.toDouble()?.takeIf { it.isFinite() }
        // A value outside the allowed set, or one that is not a String, yields null.
        fun token(value: Any?, allowed: Set<String>) = (value as? String)?.takeIf(allowed::contains)
        val transport = rows.firstOrNull { it.type == "transport" && it.members["selectedCandidatePairId"] is String }
        val pair = lookup[transport?.members?.get("selectedCandidatePairId") as? String]
            ?: rows.singleOrNull { it.type == "candidate-pair" && it.members["selected"] == true }
        val local = lookup[pair?.members?.get("localCandidateId") as? String]
        val remote = lookup[pair?.members?.get("remoteCandidateId") as? String]
        val protocols = setOf("udp", "tcp", "tls")
        val kinds = setOf("host", "srflx", "prflx", "relay")
        val localType = token(local?.members?.get("candidateType"), kinds)
        val remoteType = token(remote?.members?.get("candidateType"), kinds)
        val audio = rows.filter { row ->
            row.type in setOf("inbound-rtp", "outbound-rtp", "remote-inbound-rtp") && (
                row.members["kind"] == "audio" || row.members["mediaType"] == "audio" ||
                    (lookup[row.members["codecId"] as? String]?.members?.get("mimeType") as? String)
                        ?.startsWith("audio/") == true
                )
        }.take(8)
        val live = linkedSetOf<String>()
        val audioRtp = audio.mapIndexed { index, row ->
            val key = "$role:${row.id}"
            live += key
            val names = listOf(
                "packetsReceived", "packetsSent", "packetsLost", "bytesReceived", "bytesSent",
                "jitterBufferDelay", "jitterBufferEmittedCount", "concealedSamples", "totalSamplesReceived"
            )
            val current = names.mapNotNull { name -> number(row, name)?.let { name to it } }.toMap()
            // put stores this snapshot's totals and returns the earlier ones; on a stream's first
            // appearance old is null, so every delta is null.
            val old = previous.put(key, current)
            fun delta(name: String) = current[name]?.let { now ->
                old?.get(name)?.let { before -> (now - before).takeIf { it >= 0.0 } }
            }
            val rx = delta("packetsReceived")
            val lost = delta("packetsLost")
            val emitted = delta("jitterBufferEmittedCount")
            // Loss example: 90 packets received and 10 lost in the interval gives 10 * 100 / 100 =
            // 10.0 percent.
            mapOf(
                "stream" to index,
                "type" to row.type,
                "packets_received_total" to current["packetsReceived"],
                "packets_sent_total" to current["packetsSent"],
                "packets_lost_total" to current["packetsLost"],
                "bytes_received_total" to current["bytesReceived"],
                "bytes_sent_total" to current["bytesSent"],
                "packets_received_delta" to rx,
                "packets_sent_delta" to delta("packetsSent"),
                "bytes_received_delta" to delta("bytesReceived"),
                "bytes_sent_delta" to delta("bytesSent"),
                "packets_lost_delta" to lost,
                "loss_percent_interval" to if (rx != null && lost != null && rx + lost > 0) lost * 100 / (rx + lost) else null,
                "remote_fraction_lost_percent" to number(row, "fractionLost")?.takeIf { it in 0.0..1.0 }?.times(100.0),
                "jitter_ms" to number(row, "jitter")?.times(1000.0),
                "audio_rtt_ms" to number(row, "roundTripTime")?.times(1000.0),
                "jitter_buffer_ms_interval" to emitted?.takeIf { it > 0.0 }?.let {
                    // Example: 0.5 s of added buffer delay over 250 emitted samples gives 500 /
                    // 250 = 2 ms per sample.
                    delta("jitterBufferDelay")?.times(1000.0)?.div(it)
                },
                "concealed_samples_delta" to delta("concealedSamples"),
                "samples_received_delta" to delta("totalSamplesReceived")
            )
        }
        // Drops this role's baselines for streams absent now, so a returning stream starts fresh;
        // the other role's entries stay.
        previous.keys.removeAll { it.startsWith("$role:") && it !in live }
        return linkedMapOf(
            "role" to role,
            "selected_pair_present" to (pair != null),
            "pair_state" to token(pair?.members?.get("state"), setOf("frozen", "waiting", "in-progress", "failed", "succeeded")),
            "dtls_state" to token(transport?.members?.get("dtlsState"), setOf("new", "connecting", "connected", "closed", "failed")),
            "ice_state" to token(transport?.members?.get("iceState"), setOf("new", "checking", "connected", "completed", "disconnected", "failed", "closed")),
            "protocol" to token(local?.members?.get("protocol"), protocols),
            "remote_protocol" to token(remote?.members?.get("protocol"), protocols),
            "local_candidate_type" to localType,
            "remote_candidate_type" to remoteType,
            "turn_selected" to when {
                // Relay on either side means TURN is used.
                localType == "relay" || remoteType == "relay" -> true
                // False needs a pair and both candidate types known; otherwise the answer is
                // unknown and stays null.
                pair != null && localType != null && remoteType != null -> false
                else -> null
            },
            "relay_protocol" to token(local?.members?.get("relayProtocol"), protocols),
            "pair_rtt_ms" to number(pair, "currentRoundTripTime")?.times(1000.0),
            "audio_rtp" to audioRtp
        )
    }
}
