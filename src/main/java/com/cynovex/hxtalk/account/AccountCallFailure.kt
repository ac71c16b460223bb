/*
 * Records where an account call failed and how it was classified.
 */
package com.cynovex.hxtalk.account

data class AccountCallFailure(
    val phase: String,
    val httpStatus: Int?,
    val category: String,
    val network: AuthNetworkDiagnostic? = null,
)
