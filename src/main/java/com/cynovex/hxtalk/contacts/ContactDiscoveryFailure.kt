/*
 * Exception naming a discovery problem, with an optional retry delay in milliseconds.
 */
package com.cynovex.hxtalk.contacts

class ContactDiscoveryFailure(
    val problem: ContactDiscoveryProblem,
    val retryAfterMillis: Long? = null,
) : Exception(problem.name)
