/*
 * Immutable UI state published through PassivePcmStore; the defaults describe no session and the
 * idle status text.
 */
package com.cynovex.hxtalk.call

internal data class PassivePcmUi(
    val session: Boolean = false,
    val enabled: Boolean = false,
    val status: String = "Isključeno",
    val attached: Boolean = false,
    val metrics: PcmSnapshot = PcmSnapshot(),
    val ageMs: Long? = null,
    val attachments: Int = 0,
    val errors: Int = 0,
)
