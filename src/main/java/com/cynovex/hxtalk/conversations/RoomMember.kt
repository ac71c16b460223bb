/*
 * One member's user and invitation, with participation, connection and place flags.
 */
package com.cynovex.hxtalk.conversations

data class RoomMember(
    val user: String,
    val invitation: String,
    val participating: Boolean,
    val connected: Boolean,
    val hasPlace: Boolean,
)
