/*
 * Checks phone numbers for contact discovery in chunks of 250, and stops whenever the run stops
 * being current for the controller's generation and identity. Each chunk's answer is validated,
 * merged into the controller's bounded evidence map, persisted and published by raising the
 * evidence revision. On failure, a retry time and a notice are set, and the discovering flag is
 * cleared, but only while the generation still matches.
 */
package com.cynovex.hxtalk.contacts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield

internal suspend fun CoroutineScope.runContactDiscovery(
    controller: DeviceContactsController,
    phones: List<String>,
    request: Int, owner: String ) {
    // This is checked again before and after each fetch, so a change of permission, generation or
    // identity between chunks ends the loop quietly.
    val current = { controller.mayCheck() && request == controller.generation && owner == controller.selfIdentity() }
    try { for (candidateChunk in phones.chunked(250)) { ensureActive(); if (!current()) break
        val discovery = controller.discovery!!; val fetched = discovery.checkNumbers(candidateChunk, owner)
        ensureActive(); if (!current()) break
        // The answer must cover exactly the requested numbers, each with a definite, unexpired result.
        require(fetched.keys == candidateChunk.toSet() && fetched.values.all {
            // A HAS_HX_TALK result may expire at most one day ahead, and any other at most one
            // hour ahead; with the clock at 0, an expiry of 7,200,000 fails for NO_HX_TALK.
            val valid = it.status != HxContactStatus.UNKNOWN && !it.stale && it.expiresAtMillis > controller.clock().toLong() &&
                it.expiresAtMillis - controller.clock().toLong() <= if (it.status == HxContactStatus.HAS_HX_TALK) 86_400_000L else 3_600_000L
            valid && (it.canInvite || (it.status == HxContactStatus.NO_HX_TALK && it.serverUserId == null))
        })
        // At 10,000 entries, a new phone first evicts the first key, while a known phone is
        // rebound to its earlier result.
        val evidence = controller.evidence; fetched.forEach { (phone, result) -> if (evidence.size >= 10_000 && !evidence.containsKey(phone)) evidence.remove(evidence.keys.first()); evidence[phone] = result.bindTo(evidence[phone]) }
        controller.persist(owner); ensureActive(); if (request != controller.generation || owner != controller.selfIdentity()) break
        controller.pruneSelections(); controller.mutable.value = controller.state.value.copy(evidenceRevision = controller.state.value.evidenceRevision + 1)
        yield()
    }
    } catch (cancellation: CancellationException) { throw cancellation }
    catch (failure: ContactDiscoveryFailure) { if (request == controller.generation) { controller.retryAt = controller.clock().toLong() + (failure.retryAfterMillis ?: if (failure.problem == ContactDiscoveryProblem.RATE_LIMITED) 60_000L else 30_000L); controller.notice(if (failure.problem == ContactDiscoveryProblem.RATE_LIMITED) ContactsNotice.DISCOVERY_RATE_LIMITED else ContactsNotice.DISCOVERY_ERROR) } }
    catch (_: Exception) { if (request == controller.generation) { controller.retryAt = controller.clock().toLong() + 30_000L; controller.notice(ContactsNotice.DISCOVERY_ERROR) } }
    finally { if (request == controller.generation) controller.mutable.value = controller.state.value.copy(discovering = false) }
}
