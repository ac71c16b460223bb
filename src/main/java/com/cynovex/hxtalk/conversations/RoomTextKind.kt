/*
 * Kinds of text a room message can carry, as plain constants.
 */
package com.cynovex.hxtalk.conversations

enum class RoomTextKind { TEXT, TRANSCRIPT }
