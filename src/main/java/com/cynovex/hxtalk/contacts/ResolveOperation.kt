/*
 * Runs one contact-discovery request for the numbers an action needs and decides whether the
 * action may proceed. It waits up to 15 seconds for the lookup, validates the evidence, binds and
 * persists it into the controller's shared map, then publishes a new evidence revision. Comparing
 * the request with the controller's generation at each stage means a superseded request returns
 * false without touching state or notices.
 */
package com.cynovex.hxtalk.contacts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal class ResolveOperation(
    private val request: Int,
    private val controller: DeviceContactsController,
    private val needed: List<String>,
    private val owner: String,
    private val chosen: List<DeviceContactsController.ActionNumber>,
    private val explicitCallInvite: Boolean
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean { return try {
        val found = withTimeout(15_000L) { controller.resolveFoundContacts(explicitCallInvite, needed, owner) }
        scope.ensureActive()
        // Checked after the lookup returns, so a request replaced while waiting is dropped before
        // any evidence is written.
        if (request != controller.generation || !controller.stillBound(owner, chosen)) return false
        // Every requested number must come back with fresh, unbound evidence that is usable for an action.
        require(found.keys == needed.toSet() && found.values.all { item ->
            !item.stale && !item.accountChanged && item.boundAccountId == null &&
                item.expiresAtMillis > controller.clock() && item.expiresAtMillis - controller.clock() <=
                (if (item.status == HxContactStatus.HAS_HX_TALK) 86_400_000L else 3_600_000L) &&
                (item.canInvite || item.status == HxContactStatus.NO_HX_TALK && item.serverUserId == null)
        })
        // Each new item is bound against the evidence the map already held for that number, then
        // stored under the same key.
        found.forEach { (number, evidence) -> controller.evidence[number] = evidence.bindTo(controller.evidence[number]) }
        controller.persist(owner)
        scope.ensureActive()
        // Rechecked after persisting, so a superseded request or changed identity never publishes
        // a revision.
        if (request != controller.generation || owner != controller.selfIdentity()) return false
        controller.pruneSelections()
        controller.mutable.value = controller.state.value.copy(
            evidenceRevision = controller.state.value.evidenceRevision + 1
        )
        if (chosen.any { controller.registration(it.number).accountChanged }) {
            controller.notice(ContactsNotice.ACCOUNT_CHANGED)
            return false
        }
        if (!controller.stillBound(owner, chosen) || !chosen.all { controller.registration(it.number).canInvite }) {
            controller.notice(ContactsNotice.CONTACT_UNAVAILABLE)
            return false
        }
        controller.noticeClear()
        true
    } catch (timeout: TimeoutCancellationException) {
        if (request == controller.generation) {
            controller.retryAt = controller.clock() + 30_000L
            controller.notice(ContactsNotice.DISCOVERY_ERROR)
        }
        false
    } catch (cause: CancellationException) {
        throw cause
    } catch (failure: ContactDiscoveryFailure) {
        if (request == controller.generation) {
            // Without a server hint, a rate limit waits 60 000 ms and any other problem 30 000 ms;
            // at clock 1 000 a rate limit gives retryAt 61 000.
            controller.retryAt = controller.clock() + (failure.retryAfterMillis ?:
                if (failure.problem == ContactDiscoveryProblem.RATE_LIMITED) 60_000L else 30_000L)
            controller.notice(if (failure.problem == ContactDiscoveryProblem.RATE_LIMITED) {
                ContactsNotice.DISCOVERY_RATE_LIMITED
            } else {
                ContactsNotice.DISCOVERY_ERROR
            })
        }
        false
    } catch (error: Exception) {
        if (request == controller.generation) {
            controller.retryAt = controller.clock() + 30_000L
            controller.notice(ContactsNotice.DISCOVERY_ERROR)
        }
        false
    } }
}
