/*
 * Pairs a call error with a failure category and cause-chain type names.
 */
package com.cynovex.hxtalk.call

internal data class ConnectionFailureDiagnostic(
    val code: CallError,
    val category: String,
    val types: List<String>,
)
