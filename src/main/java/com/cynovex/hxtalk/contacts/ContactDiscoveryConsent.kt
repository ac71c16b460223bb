/*
 * Construction throws unless the selected number was explicitly allowed.
 */
package com.cynovex.hxtalk.contacts

data class ContactDiscoveryConsent(
    val explicitlyAllowedSelectedNumber: Boolean,
    val rememberForAutomaticRefresh: Boolean = false,
) { init { require(explicitlyAllowedSelectedNumber) } }
