/*
 * The kinds of failure carried by ContactDiscoveryFailure.
 */
package com.cynovex.hxtalk.contacts

enum class ContactDiscoveryProblem { UNAVAILABLE, RATE_LIMITED }
