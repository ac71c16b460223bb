/*
 * Holds an entry key, its new and previous group, and its payload bytes before and after.
 */
package com.cynovex.hxtalk.history

internal data class Move(
    val key: String,
    val group: String,
    val oldGroup: String,
    val before: ByteArray,
    val after: ByteArray
)
