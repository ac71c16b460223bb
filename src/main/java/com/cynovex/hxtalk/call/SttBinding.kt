/*
 * Immutable value tying a user, call, room and binding to session and socket epochs.
 */
package com.cynovex.hxtalk.call

data class SttBinding(val user: String, val call: String, val room: String, val binding: String, val sessionEpoch: Long, val socketEpoch: Int)
