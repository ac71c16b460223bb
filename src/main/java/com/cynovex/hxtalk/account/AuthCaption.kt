/*
 * Holds one caption entry with sequence, revision, final flag and timing; printing hides all
 * content.
 */
package com.cynovex.hxtalk.account

data class AuthCaption(
    val id: String,
    val author: String,
    val text: String,
    val sequence: Long,
    val revision: Long,
    val final: Boolean,
    val observed: Long,
    val expires: Long,
) {
    override fun toString(): String = "AuthCaption(content=redacted)"
}
