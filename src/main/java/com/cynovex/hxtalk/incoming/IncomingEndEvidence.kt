/*
 * An incoming call counts as ended on the server flag, or once now reaches the deadline.
 */
package com.cynovex.hxtalk.incoming

data class IncomingEndEvidence(
    val serverEnded: Boolean = false,
    val deadline: Long? = null,
) {
    fun ended(now: Long): Boolean =
        serverEnded ||
            deadline != null && now >= deadline
}
