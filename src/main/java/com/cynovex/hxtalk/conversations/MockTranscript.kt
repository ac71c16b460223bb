/*
 * Checks an incoming JSON transcript against a consent snapshot, the open room and the active
 * call, and returns an IncomingTranscript only when every check passes. Any failed require or
 * missing or mistyped JSON field throws inside runCatching, which turns it into null. validUuid
 * backs the id checks.
 */
package com.cynovex.hxtalk.conversations

import java.util.UUID
import org.json.JSONObject

fun mockTranscript(
    json: JSONObject,
    consent: MockTranscriptConsent,
    ownUser: String,
    room: TextRoom,
    call: MockTranscriptCall?,
    sessionEpoch: Long,
    socketEpoch: Int,
    now: Long,
    expectedMock: Boolean = true,
): IncomingTranscript? = runCatching {
    require(call != null && call == consent.call && room.id == consent.room && room.open)
    require(sessionEpoch == consent.sessionEpoch && socketEpoch == consent.socketEpoch)
    val roomUsers = room.members.map { it.user }.toSet()
    // The room members must be exactly the call's users, and the call must have two to four users,
    // including the local user.
    require(roomUsers == call.users && call.users.size in 2..4 && ownUser in call.users)
    require(room.members.all { it.participating && it.connected })
    require(json.getString("type") == "transcript" && json.getString("kind") == "transcript")
    val metadata = json.getJSONObject("stt")
    require(metadata.get("mock") == expectedMock && metadata.getString("call_id") == call.id &&
        metadata.getString("binding_id") == consent.binding && !json.has("sender_voice"))
    val id = json.getString("id"); val author = json.getString("author"); val segment = metadata.getString("segment_id")
    require(validUuid(id) && validUuid(segment) && author != ownUser && author in call.users)
    // getLong alone would also coerce numeric strings and doubles, so the raw value must already
    // be an integer type.
    require(json.get("sequence") is Long || json.get("sequence") is Int)
    require(json.get("expires_at") is Long || json.get("expires_at") is Int)
    val sequence = json.getLong("sequence"); val expiresAt = json.getLong("expires_at")
    // Current server time estimated from the consent snapshot plus elapsed local time.
    val localDeadline = consent.serverTime + (now - consent.observedAt).coerceAtLeast(0L) / 1000
    // With serverTime 1000, observedAt 0 and now 10000, localDeadline is 1010, so expiresAt passes
    // only from 1301 to 1315.
    require(sequence > 0 && expiresAt > localDeadline && expiresAt - 300 > consent.serverTime && expiresAt - 300 <= localDeadline + 5)
    val text = json.getString("text"); require(text.validText())
    val metadataValue = TranscriptIds(call.id, consent.binding, segment)
    IncomingTranscript(id, author, text, sequence, metadataValue)
}.getOrNull()

/**
 * Parse failures give false, and non-canonical spellings fail because the re-formatted UUID must
 * match the input, ignoring case.
 */
fun validUuid(value: String): Boolean = runCatching { UUID.fromString(value).toString().equals(value, true) }.getOrDefault(false)
