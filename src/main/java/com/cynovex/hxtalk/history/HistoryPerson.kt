/*
 * Holds a history participant's id and optional profile name; toString shows neither.
 */
package com.cynovex.hxtalk.history

data class HistoryPerson(val id: String, val profileName: String? = null) {
    override fun toString(): String = "HistoryPerson(redacted)"
}
