package com.cynovex.hxtalk.conversations

import java.util.UUID

internal suspend fun TextRoomController.selectRoom(id: String) {
    // Rejects ids that are not UUIDs before any request is made.
    UUID.fromString(id)
    val value = TextRoomWire.room(request("GET", "/rooms/$id").getJSONObject("room"))
    // Selection comes before refresh, so refresh runs with this room chosen.
    select(value)
    refresh()
}
