/*
 * Snapshot of a text room with its status string and members, from which it derives whether the
 * room is still open and how many of its four places remain.
 */
package com.cynovex.hxtalk.conversations

data class TextRoom(
    val id: String,
    val status: String,
    val members: List<RoomMember>,
) {
    val open: Boolean get() = status in setOf("waiting", "active", "grace")
    fun member(user: String): RoomMember? = members.firstOrNull { it.user == user }
    /**
     * For example, three members holding places leave one free; five would clamp to zero.
     */
    val freePlaces: Int get() = (4 - members.count { it.hasPlace }).coerceAtLeast(0)
}
