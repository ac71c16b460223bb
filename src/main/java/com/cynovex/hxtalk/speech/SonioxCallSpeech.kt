package com.cynovex.hxtalk.speech

import org.json.JSONObject

fun speechPcmConfiguration(
    rate: Int,
    sequence: Long,
    language: String,
): JSONObject {
    // Throws IllegalArgumentException unless the rate is 16, 24 or 48 kHz, the sequence is
    // positive and the language is listed.
    require(rate in setOf(16_000, 24_000, 48_000) && sequence > 0 && language in setOf("hr", "en", "de", "es", "pt", "zh", "ja", "ko", "it"))
    return JSONObject()
        .put("type", "pcm")
        .put("sample_rate", rate)
        .put("sequence", sequence)
        .put("language", language)
}
