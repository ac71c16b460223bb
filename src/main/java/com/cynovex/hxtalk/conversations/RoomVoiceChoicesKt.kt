/*
 * Maps SenderVoice to and from lowercase wire strings. UNSPECIFIED has no wire value, and any null
 * or unknown string decodes to UNSPECIFIED.
 */
package com.cynovex.hxtalk.conversations

fun SenderVoice.wireValue(): String? = when (this) {
    SenderVoice.MALE -> "male"
    SenderVoice.FEMALE -> "female"
    SenderVoice.UNSPECIFIED -> null
}

fun senderVoiceFromWire(value: String?): SenderVoice = when (value) {
    "male" -> SenderVoice.MALE
    "female" -> SenderVoice.FEMALE
    else -> SenderVoice.UNSPECIFIED
}
