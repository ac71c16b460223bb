/*
 * True once loading ends, or whenever contact access is not granted.
 */
package com.cynovex.hxtalk.contacts

internal fun isCallInviteTargetReady(state: DeviceContactsState): Boolean =
    !state.loading || state.access != ContactsAccess.GRANTED
