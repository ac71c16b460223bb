/*
 * Holds one chat line with a numeric id, author name, text and a flag for the user's own lines.
 */
package com.cynovex.hxtalk.demo

data class DemoMessage(
    val id: Long,
    val author: String,
    val text: String,
    val own: Boolean = false,
)
