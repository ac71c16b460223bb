/*
 * Holds a private suspend handler that ignores both its arguments.
 */
package com.cynovex.hxtalk.conversations

private val TextRoomControllerRoomTextHandler: suspend (String, RoomText) -> Unit = { _, _ -> }
