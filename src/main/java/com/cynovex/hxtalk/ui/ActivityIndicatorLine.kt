/*
 * One activity row: its author, displayed name and activity kind.
 */
package com.cynovex.hxtalk.ui

internal data class ActivityIndicatorLine(
    val author: String,
    val name: String,
    val kind: String,
)
