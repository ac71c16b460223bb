package com.cynovex.hxtalk.phase3

/**
 * The test-calling screen's state: the signed-in device (motorola or samsung, blank before
 * activation), an activation in flight, a status line, whether this device and its peer are
 * connected to the server, and the current call.
 */
data class TestCallingState(
    val user: String,
    val busy: Boolean = false,
    val status: String? = null,
    val online: Boolean = false,
    val peerOnline: Boolean = false,
    val call: TestCall? = null,
)

/**
 * A staging call between the two devices; status is ringing, accepted, active, ended, rejected,
 * cancelled, timeout or failed.
 */
data class TestCall(
    val id: String,
    val caller: String,
    val callee: String,
    val status: String,
) {
    val terminal: Boolean get() = status in setOf("ended", "rejected", "cancelled", "timeout", "failed")

    /** The call this device placed or accepted, once accepted, if the user takes part in it. */
    fun mayJoin(user: String, placedId: String): Boolean =
        id == placedId && (user == caller || user == callee) && status in setOf("accepted", "active")
}
