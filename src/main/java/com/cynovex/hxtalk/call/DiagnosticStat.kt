/*
 * One stats report entry: its id, type and named member values.
 */
package com.cynovex.hxtalk.call

internal data class DiagnosticStat(
    val id: String,
    val type: String,
    val members: Map<String, Any>
)
