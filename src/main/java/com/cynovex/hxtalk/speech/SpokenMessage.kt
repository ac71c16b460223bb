/*
 * Identifies a spoken message by author, id and sequence number.
 */
package com.cynovex.hxtalk.speech

data class SpokenMessage(
    val author: String,
    val id: String,
    val sequence: Long,
)
