/*
 * Holds rotation data whose fields are hidden from toString.
 */
package com.cynovex.hxtalk.account

class Rotation(val following: String, val operation: String, val startedAt: Long) {
    override fun toString(): String = "Rotation(redacted)"
}
