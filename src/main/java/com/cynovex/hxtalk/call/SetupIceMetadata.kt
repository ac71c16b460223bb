/*
 * Builds an insertion-ordered summary map of ICE connectivity for one call role from diagnostic
 * stat rows. It caps the input at 256 rows and reads selected-pair fields from
 * DiagnosticMetrics.reduce. ICE and DTLS states fall back to a transport row. Candidate pairs are
 * counted by state, by nomination, and by relay or direct path, and their STUN counters are
 * summed.
 */
package com.cynovex.hxtalk.call

import kotlin.math.abs

internal fun setupIceMetadata(role: String, rows: List<DiagnosticStat>): Map<String, Any?> {
    // Any other role throws IllegalArgumentException before any rows are read.
    require(role == "publisher" || role == "subscriber")
    // Rows past the 256th are ignored by every count below, including the reduce call.
    val bounded = rows.take(256)
    val selected = DiagnosticMetrics().reduce(role, bounded)
    // Prefers a transport row naming a selected pair, then any transport row, else null.
    val transport = bounded.firstOrNull {
        it.type == "transport" && it.members["selectedCandidatePairId"] is String
    } ?: bounded.firstOrNull { it.type == "transport" }
    val pairs = bounded.filter { it.type == "candidate-pair" }
    // With duplicate ids, the last row wins.
    val byId = bounded.associateBy { it.id }
    // Missing or unknown candidate ids just shrink this list, so that side cannot mark the pair
    // relay or direct.
    fun candidates(pair: DiagnosticStat) = listOfNotNull(
        byId[pair.members["localCandidateId"]],
        byId[pair.members["remoteCandidateId"]],
    )
    // Either relay candidate makes the pair relay. Direct counts exclude such pairs, and a pair
    // with both udp and tcp candidates counts in both.
    fun relay(pair: DiagnosticStat) = candidates(pair).any { it.members["candidateType"] == "relay" }
    // An out-of-set selected value is dropped and the transport state is tried, e.g. selected
    // "stable" with transport "connected" gives "connected".
    fun state(key: String, allowed: Set<String>): String? =
        (selected[key] as? String)?.takeIf { it in allowed } ?: (transport?.members?.get(
            if (key == "ice_state") "iceState" else "dtlsState"
        ) as? String)?.takeIf { it in allowed }
    // Sums finite values in [0, 1e12]; null when no pair reports the counter.
    fun total(key: String): Long? = pairs.mapNotNull {
        (it.members[key] as? Number)?.toDouble()
            ?.takeIf { value -> abs(value) <= Double.MAX_VALUE && value >= 0.0 && value <= 1e12 }
    }.takeIf { it.isNotEmpty() }?.sum()?.coerceAtMost(1e12)
        ?.toLong()
    // Values may be null when no source reports them.
    return linkedMapOf(
        "role" to role,
        "ice" to state("ice_state", setOf("new", "checking", "connected", "completed", "disconnected", "failed", "closed")),
        "dtls" to state("dtls_state", setOf("new", "connecting", "connected", "closed", "failed")),
        "selected" to selected["selected_pair_present"],
        "pairs" to pairs.size,
        "waiting" to pairs.count { it.members["state"] == "waiting" },
        "checking" to pairs.count { it.members["state"] == "in-progress" },
        "failed" to pairs.count { it.members["state"] == "failed" },
        "succeeded" to pairs.count { it.members["state"] == "succeeded" },
        "nominated" to pairs.count { it.members["nominated"] == true },
        "local_candidates" to bounded.count { it.type == "local-candidate" },
        "remote_candidates" to bounded.count { it.type == "remote-candidate" },
        "local_relay_candidates" to bounded.count {
            it.type == "local-candidate" && it.members["candidateType"] == "relay"
        },
        "remote_relay_candidates" to bounded.count {
            it.type == "remote-candidate" && it.members["candidateType"] == "relay"
        },
        "direct_udp_pairs" to pairs.count { pair ->
            !relay(pair) && candidates(pair).any { it.members["protocol"] == "udp" }
        },
        "direct_tcp_pairs" to pairs.count { pair ->
            !relay(pair) && candidates(pair).any { it.members["protocol"] == "tcp" }
        },
        "relay_pairs" to pairs.count(::relay),
        "relay_tls_pairs" to pairs.count { pair ->
            relay(pair) && candidates(pair).any { it.members["relayProtocol"] == "tls" }
        },
        "stun_requests" to total("requestsSent"),
        "stun_responses" to total("responsesReceived"),
        "protocol" to selected["protocol"],
        "remote_protocol" to selected["remote_protocol"],
        "local_type" to selected["local_candidate_type"],
        "remote_type" to selected["remote_candidate_type"],
        "relay_protocol" to selected["relay_protocol"],
        "turn" to selected["turn_selected"],
    )
}
