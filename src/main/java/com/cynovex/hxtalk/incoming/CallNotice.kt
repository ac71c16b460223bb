/*
 * Holds one incoming call notice; toString shows only the kind, so ids and text stay out.
 */
package com.cynovex.hxtalk.incoming

data class CallNotice(
    val id: String,
    val call: String,
    val peer: String,
    val kind: String,
    val created: Long,
    val callCreated: Long,
    val expires: Long,
    val profileName: String?,
    val text: String?,
) {
    override fun toString(): String = "CallNotice(kind=${kind},content=redacted)"
}
