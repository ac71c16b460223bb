/*
 * Runs stop and returns true only for an answer action whose owner matches.
 */
package com.cynovex.hxtalk.incoming

internal object IncomingAcceptancePolicy {
    fun silence(action: String, ownerMatches: Boolean, stop: () -> Unit): Boolean =
        if (action == "answer" && ownerMatches) { stop(); true } else false
}
