/*
 * Filters incoming JSON text messages for the bound call and turns each new one into a
 * SpokenMessage. bind resets the sequence cursor and the duplicate set only when the call changes.
 * accept drops messages that are stale, repeated, from the local user or malformed, and returns
 * null instead of throwing.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.authUuid
import org.json.JSONObject

internal class SpeechInbox {
  private var call: String? = null
  private var last = 0L
  private val seen = LinkedHashSet<Pair<String, String>>()

  @Synchronized fun bind(identifier: String) { if (call != identifier) { call = identifier; last = 0; seen.clear() } }

  @Synchronized fun accept(json: JSONObject, target: SpeechBinding, hearing: Boolean): SpokenMessage? = runCatching {
    if (!hearing || call != target.caption.call || json.optString("type") != "message" || json.optString("kind") != "text") return null
    if (json.has("room") && json.getString("room") != target.caption.call) throw IllegalArgumentException()
    val user = json.getString("author")
    val message = authUuid(json.getString("id"))
    require(user in target.members && user != target.caption.user)
    // Only JSON integers pass, so a string or decimal sequence fails and runCatching turns it into
    // null.
    require(json.get("sequence") as? Int != null || json.get("sequence") as? Long != null)
    val sequence = json.getLong("sequence")
    require(sequence > 0)
    if (sequence <= last || !seen.add(user to message)) return null
    last = sequence
    if (seen.size > 100) seen.remove(seen.first())
    SpokenMessage(user, message, sequence)
  }.getOrNull()

  @Synchronized fun clear() { call = null; last = 0; seen.clear() }
}
