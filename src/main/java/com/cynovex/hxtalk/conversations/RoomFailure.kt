/*
 * Exception carrying a numeric status and a reason string.
 */
package com.cynovex.hxtalk.conversations

class RoomFailure(val status: Int, val reason: String) : Exception()
