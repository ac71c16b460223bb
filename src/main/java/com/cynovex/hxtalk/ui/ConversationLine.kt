/*
 * One conversation line. toString hides all fields, so printing a line shows none of its content.
 */
package com.cynovex.hxtalk.ui

data class ConversationLine(
    val id: String,
    val author: String,
    val text: String,
    val status: String? = null,
) {
    override fun toString(): String = "ConversationLine(content=redacted)"
}
