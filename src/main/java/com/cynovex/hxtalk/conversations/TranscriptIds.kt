package com.cynovex.hxtalk.conversations

/** Identifiers tying a transcript entry to its call, binding and segment. */
data class TranscriptIds(val call: String, val binding: String, val segment: String)
