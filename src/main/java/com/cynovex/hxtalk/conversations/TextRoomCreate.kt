/*
 * Creates a room for the given invitees through a POST with an operation id, then selects the
 * returned room and refreshes.
 */
package com.cynovex.hxtalk.conversations

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun TextRoomController.createRoom(targets: List<String>) {
    require(targets.size in 1..3 && targets.distinct().size == targets.size && user !in targets)
    // Reuse the pending operation id when creating a room for the same invitees again.
    val reserved = creation
    val operation = if (reserved != null && reserved.first == targets) {
        reserved.second ?: UUID.randomUUID().toString()
    } else {
        UUID.randomUUID().toString()
    }
    creation = targets to operation
    val value = TextRoomWire.room(
        request("POST", "/rooms", JSONObject().put("invitees", JSONArray(targets)).put("operation", operation))
            .getJSONObject("room"),
    )
    select(value)
    // Cleared only after success, so after a failed request a retry with the same list, in the
    // same order, reuses the id.
    creation = null
    refresh()
}
