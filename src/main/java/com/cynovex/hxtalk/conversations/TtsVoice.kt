package com.cynovex.hxtalk.conversations

/** An installed local voice: the engine's id and the label shown for it. */
data class TtsVoice(val id: String, val label: String)
