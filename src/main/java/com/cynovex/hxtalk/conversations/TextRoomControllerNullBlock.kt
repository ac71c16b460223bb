/*
 * Holds a private lambda that always returns null.
 */
package com.cynovex.hxtalk.conversations

private val TextRoomControllerNullBlock: () -> Nothing? = { null }
