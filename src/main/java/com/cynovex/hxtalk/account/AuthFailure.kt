/*
 * An exception carrying an AuthProblem and an optional network diagnostic; its message is the
 * problem's name.
 */
package com.cynovex.hxtalk.account

class AuthFailure(
    val problem: AuthProblem,
    val network: AuthNetworkDiagnostic? = null,
) : Exception(problem.name)
