/*
 * Holds a reply whose constructor throws unless both ids are canonical lowercase UUIDs and
 * IncomingContract.validReply accepts the text.
 */
package com.cynovex.hxtalk.incoming

import java.util.UUID

/** Contract-bounded reply to an incoming call. */
class IncomingReplyAttempt(val call: String, val operation: String, val text: String) {
    init {
        require(UUID.fromString(call).toString() == call && UUID.fromString(operation).toString() == operation)
        require(IncomingContract.validReply(text))
    }

    override fun toString(): String = "IncomingReplyAttempt(redacted)"
}
