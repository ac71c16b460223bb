/*
 * Checks a JSON reply to an STT upload against the request id, the HTTP status and the number of
 * bytes sent. Any failed require or JSON lookup error is caught by runCatching and gives false.
 */
package com.cynovex.hxtalk.call

import com.cynovex.hxtalk.conversations.validUuid
import org.json.JSONObject

fun sttUploadAccepted(json: JSONObject, id: String, http: Int, bytes: Int): Boolean = runCatching {
    require(http in setOf(200, 202) && json.getString("id") == id && validUuid(id))
    require(json.get("accepted") == true && json.get("stored") == false)
    // The duplicate flag must be true for status 200 and false for status 202.
    require(json.get("duplicate") is Boolean && (http == 200) == json.getBoolean("duplicate"))
    require(json.get("stt_performed") == true && json.has("transcript_id"))
    if (!json.isNull("transcript_id")) require(validUuid(json.getString("transcript_id")))
    // For example, at 16000 Hz and 1000 ms the check below expects 44 + 16000 * 1000 / 500 = 32044
    // bytes.
    val rate = json.getInt("sample_rate"); val duration = json.getInt("duration_ms")
    // 44-byte WAV header plus 16-bit mono PCM for the reported duration
    require(rate in setOf(16000, 24000, 48000) && duration in 500..2000 && bytes == 44 + rate * duration / 500)
    true
}.getOrDefault(false)
