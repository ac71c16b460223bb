/*
 * Bundles eight integer and flag values into one data class compared by value.
 */
package com.cynovex.hxtalk.ui

internal data class ConversationViewport(
    val offered: Int,
    val laidOut: Int,
    val first: Int,
    val last: Int,
    val newestVisible: Boolean,
    val following: Boolean,
    val userScrolling: Boolean,
    val height: Int,
)
