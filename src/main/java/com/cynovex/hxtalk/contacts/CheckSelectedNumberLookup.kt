/*
 * Runs one contact-discovery check for a single number and stores the result in the controller's
 * evidence cache. A result is applied only while its request generation is still current and the
 * owner is still the signed-in identity, so stale or cross-account answers are dropped. Failures
 * post a notice and, in single-lookup mode, set a retry time. Cancellation is rethrown, and the
 * finally block clears the discovering flag for the current generation.
 */
package com.cynovex.hxtalk.contacts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun DeviceContactsController.checkSelectedNumberLookup(
    scope: CoroutineScope,
    api: PrivateContactDiscoveryApi,
    numberToCheck: String,
    consent: ContactDiscoveryConsent,
    requestGeneration: Int,
    ownerUserId: String,
) {
    try {
        val result =
            api.checkSelectedNumber(
                numberToCheck,
                consent,
            )
        // Stops here if the scope was cancelled during the call, so a cancelled lookup never
        // writes the cache.
        scope.ensureActive()
        if (
            requestGeneration ==
            generation &&
                ownerUserId ==
                selfIdentity()
        ) {
            // Rejects unknown or already expired results, and results that cannot be invited
            // unless they are NO_HX_TALK with no server user id; the IllegalArgumentException
            // lands in the generic Exception branch.
            require(
                result.status !=
                    HxContactStatus
                        .UNKNOWN &&
                    result.expiresAtMillis >
                        clock() &&
                    (
                        result.canInvite ||
                            result.status ==
                                HxContactStatus
                                    .NO_HX_TALK &&
                                result.serverUserId ==
                                null
                    )
            )
            // Evict the oldest entry once the evidence cache is full.
            if (
                evidence.size >= 10000 &&
                !evidence.containsKey(
                    numberToCheck,
                )
            ) {
                // Only reached for a new key, since overwriting an existing number does not grow
                // the map.
                evidence.remove(
                    evidence.keys.first(),
                )
            }
            cachedOwner =
                ownerUserId
            // bindTo gets the previous entry for this number, or null if there is none.
            evidence[numberToCheck] =
                result.bindTo(
                    evidence[numberToCheck],
                )
            pruneSelections()
            mutable.value =
                state.value.copy(
                    evidenceRevision =
                        state.value
                            .evidenceRevision + 1,
                )
        }
    } catch (
        error: CancellationException,
    ) {
        // Rethrown first so the Exception branch does not report cancellation as a discovery
        // error.
        throw error
    } catch (
        failure: ContactDiscoveryFailure,
    ) {
        if (
            requestGeneration ==
            generation
        ) {
            if (
                singleLookupOnly
            ) {
                // A server-supplied retryAfterMillis wins; otherwise the wait is 60 s when rate
                // limited and 30 s for other problems, e.g. clock 1_000_000 rate limited gives
                // 1_060_000.
                retryAt =
                    clock() +
                        (
                            failure.retryAfterMillis
                                ?: if (
                                    failure.problem ==
                                    ContactDiscoveryProblem
                                        .RATE_LIMITED
                                ) {
                                    60_000L
                                } else {
                                    30_000L
                                }
                        )
            }
            notice(
                if (
                    failure.problem ==
                    ContactDiscoveryProblem
                        .RATE_LIMITED
                ) {
                    ContactsNotice
                        .DISCOVERY_RATE_LIMITED
                } else {
                    ContactsNotice
                        .DISCOVERY_ERROR
                },
            )
        }
    } catch (
        error: Exception,
    ) {
        if (
            requestGeneration ==
            generation
        ) {
            if (
                singleLookupOnly
            ) {
                retryAt =
                    clock() +
                        30_000L
            }
            notice(
                ContactsNotice
                    .DISCOVERY_ERROR,
            )
        }
    } finally {
        if (
            requestGeneration ==
            generation
        ) {
            // Gated on generation so a stale lookup cannot clear a newer lookup's discovering
            // flag.
            mutable.value =
                state.value.copy(
                    discovering =
                        false,
                )
        }
    }
}
