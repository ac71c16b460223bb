/*
 * Sends unresolved numbers to discovery: an explicit call invite checks one number, otherwise all
 * numbers go as one batch.
 */
package com.cynovex.hxtalk.contacts

internal suspend fun DeviceContactsController.resolveFoundContacts(
    explicitCallInvite: Boolean,
    unresolvedNumbers: List<String>,
    ownerUserId: String,
): Map<String, ContactRegistration> =
    if (explicitCallInvite)
        /**
         * single() throws unless exactly one number is present.
         */
        mapOf(
            unresolvedNumbers.single() to
                discovery!!.checkCallInviteNumber(
                    unresolvedNumbers
                        .single(),
                    ownerUserId,
                ),
        )
    else
        discovery!!.checkNumbers(
            unresolvedNumbers,
            ownerUserId,
        )
