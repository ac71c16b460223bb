package com.cynovex.hxtalk.conversations

internal suspend fun TextRoomController.roomAction(action: String) {
    // Any other action throws IllegalArgumentException before a request is sent.
    require(action in setOf("join", "leave", "accept", "decline"))
    // With no room selected, the action is skipped silently.
    val before = m.value.selected ?: return
    if (callTranscriptsAvailable && action in setOf("leave", "decline")) invalidateMock()
    val payload = request("POST", "/rooms/${before.id}/$action").getJSONObject("room")
    val room = TextRoomWire.room(payload)
    // Drop the live session when leaving, or when joining a room not yet participated in.
    if (action == "leave" || action == "decline") {
        stopSocket(); timeline.clear(); acks.clear()
    } else if (action == "join" && before.member(user)?.participating != true) {
        stopSocket(); timeline.clear(); acks.clear()
    }
    select(room); refresh()
}
