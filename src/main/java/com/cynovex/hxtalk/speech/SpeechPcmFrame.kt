/*
 * Represents either a block of audio bytes or a boundary marker.
 */
package com.cynovex.hxtalk.speech

internal sealed interface SpeechPcmFrame {
    data class Audio(val bytes: ByteArray) : SpeechPcmFrame
    data class Boundary(val continuation: Boolean) : SpeechPcmFrame
}
