package com.cynovex.hxtalk.call

/**
 * As a data class, two routes are equal only when both id and kind match.
 */
internal data class AudioRoute(val id: String, val kind: AudioDeviceKind)
