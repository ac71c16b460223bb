/*
 * Does a plain refresh with no visibility check of its own.
 */
package com.cynovex.hxtalk.conversations

internal suspend fun TextRoomController.refreshWhenVisible() {
    refresh()
}
