/*
 * Immutable value pairing an audio device id with its kind.
 */
package com.cynovex.hxtalk.call

data class AudioRoute(val id: String, val kind: AudioDeviceKind)
