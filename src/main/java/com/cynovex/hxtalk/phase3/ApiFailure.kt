package com.cynovex.hxtalk.phase3

/**
 * A staging API request answered with a non-2xx status; reason is "busy", "offline" or
 * "unavailable" when the server gave one.
 */
class ApiFailure(val status: Int, val reason: String? = null) : Exception("HTTP $status")
