/*
 * Holds the device contacts screen state in a StateFlow and drives contact loading, registration
 * discovery and group selection from it. Screen and group events such as openScreen, openGroup,
 * contactsChanged and updateAccess first cancel running jobs by bumping a generation counter. They
 * then call refresh, which loads contacts, restores per-owner evidence and prunes selections, or
 * startNeeded, which launches bulk discovery for numbers with no unexpired evidence. Registration
 * answers come from in-memory evidence keyed by normalized discovery phone, with the repository as
 * fallback. Action methods re-verify numbers before returning targets, and background jobs publish
 * only while their captured generation and owner still match.
 */
package com.cynovex.hxtalk.contacts

import com.cynovex.hxtalk.registration.PhoneCountry
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Device contacts screen state. Automatic discovery runs only for the ALL
 * group after explicit consent; evidence maps discovery phones to
 * registrations and never holds contact names.
 */
internal class DeviceContactsController(
    private val source: DeviceContactsSource,
    private val scope: CoroutineScope,
    private val registrations: ContactStatusRepository = UncheckedContactStatuses,
    selfServerUserId: String? = null,
    internal val discovery: PrivateContactDiscoveryApi? = null,
    internal val selfIdentity: () -> String? = { selfServerUserId },
    internal val clock: () -> Long = System::currentTimeMillis,
    private val defaultCountry: () -> PhoneCountry = { PhoneCountry.HR },
    private val consentedStore: ConsentedContactStore? = null,
    /** Region code used to normalize numbers for discovery. */
    private val defaultRegion: () -> String = { defaultCountry().name },
    private val cacheDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val singleLookupOnly: Boolean = false,
) {
    // Write side of state; every update copies the current value, so fields not named in the copy
    // are kept.
    internal val mutable = MutableStateFlow(DeviceContactsState())
    val state: StateFlow<DeviceContactsState> = mutable.asStateFlow()
    val discoveryAvailable: Boolean get() = discovery != null
    private var visible = false
    // Automatic discovery is allowed only while this is true; it is set when ALL is opened on a
    // visible screen and cleared by closing, contact changes, access loss, dismissing consent or
    // an active conversation.
    internal var armed = false
    // Starts true so the first open loads; cleared only when a load for the current generation
    // completes.
    private var dirty = true
    // Identity whose evidence is in memory. A mismatch makes registration ignore evidence and
    // makes the next refresh restore from the store.
    internal var cachedOwner: String? = null
    // Incremented by cancelOperations; each job captures it and publishes nothing once it has
    // changed.
    internal var generation = 0
    private var load: Job? = null
    private var lookup: Job? = null
    internal var action: Deferred<Boolean>? = null
    // Millisecond time before which neither bulk nor single-lookup discovery starts; while it is 0
    // there is no wait.
    internal var retryAt = 0L
    private val selection = GroupContactSelection(selfServerUserId)
    // Discovery phone -> registration. The Android contact names never enter this map.
    internal val evidence = LinkedHashMap<String, ContactRegistration>()
    // Caches the discovery phone per region and number, including null results, so numbers that
    // fail to parse are not parsed again.
    private val normalized = LinkedHashMap<Pair<String, ContactNumber>, String?>()
    // Contact id to the number recorded when that contact was selected; resolveSelected and
    // pruneSelections check this exact number.
    private val selectionNumbers = mutableMapOf<String, ContactNumber>()

    /**
     * Normalize for discovery under [defaultRegion]. Memoized because every
     * recomposed number row otherwise re-parses. Keyed on region too, so a
     * region change does not reuse an earlier parse.
     */
    fun discoveryPhone(number: ContactNumber): String? {
        val key = defaultRegion() to number
        // Uses a membership test instead of a null check so cached null results also return
        // without re-parsing.
        if (key in normalized) return normalized[key]
        // Insertion order makes the first key the oldest, so adding the 20,001st entry evicts the
        // earliest one.
        if (normalized.size >= 20_000) normalized.remove(normalized.keys.first())
        return ContactDiscoveryNumbers.normalize(number, key.first).also { normalized[key] = it }
    }

    // Returns true only after marking permissionPending; a pending request or settled GRANTED or
    // BLOCKED access returns false.
    fun beginPermissionRequest(): Boolean {
        if (state.value.permissionPending ||
            state.value.access in listOf(ContactsAccess.GRANTED, ContactsAccess.BLOCKED)) return false
        mutable.value = state.value.copy(permissionPending = true)
        return true
    }

    fun openScreen() {
        visible = true
        // Arming follows the current group, so opening on a filtered group never starts bulk
        // discovery.
        armed = state.value.group == ContactsGroup.ALL
        if (state.value.access != ContactsAccess.GRANTED) return
        // Reloads when contacts are stale, empty or loaded under another identity; otherwise it
        // only tries discovery on the list already held.
        if (dirty || state.value.contacts.isEmpty() || cachedOwner != selfIdentity()) refresh() else startNeeded()
    }

    /**
     * Suspend current work; loaded contacts are kept for the next Contacts open.
     */
    fun closeScreen() {
        visible = false
        armed = false
        cancelOperations()
    }

    fun openGroup(group: ContactsGroup) {
        // Cancels first so a lookup started for the previous group cannot publish after the
        // switch.
        cancelOperations()
        mutable.value = state.value.copy(group = group, notice = null)
        armed = visible && group == ContactsGroup.ALL
        // A reload happens only when stale, visible and granted; otherwise startNeeded applies its
        // own mayCheck gate.
        if (dirty && visible && state.value.access == ContactsAccess.GRANTED) refresh() else startNeeded()
    }

    fun setConversationActive(active: Boolean) {
        // Repeating the same value changes nothing.
        if (state.value.conversationActive == active) return
        mutable.value = state.value.copy(conversationActive = active)
        // Entering a conversation disarms and stops work; leaving one neither re-arms nor restarts
        // anything.
        if (active) {
            armed = false
            cancelOperations()
        }
    }

    fun contactsChanged() {
        // A system change callback makes cached parses and the current load stale.
        normalized.clear()
        dirty = true
        armed = false
        cancelOperations()
        // Bumping evidenceRevision signals that registration answers may change. Evidence entries
        // stay until the next restoreEvidence prunes them against the reloaded numbers.
        mutable.value = state.value.copy(evidenceRevision = state.value.evidenceRevision + 1)
        if (visible && state.value.access == ContactsAccess.GRANTED) refresh()
    }

    /**
     * Central permission transition. Losing access erases all stored and
     * in-memory discovery evidence and revokes automatic consent.
     */
    fun updateAccess(access: ContactsAccess) {
        if (access != ContactsAccess.GRANTED) {
            // Identity and consent flag are read before the state is reset, because the fresh
            // state drops automaticConsent.
            val owner = selfIdentity()
            val revoking = state.value.automaticConsent
            consentedStore?.clearAll()
            evidence.clear()
            normalized.clear()
            cachedOwner = null
            dirty = true
            armed = false
            cancelOperations()
            selection.clear()
            selectionNumbers.clear()
            // The fresh state keeps only access, group and conversationActive; contacts, selection
            // and removed ids are all reset.
            mutable.value = DeviceContactsState(access = access, group = state.value.group, conversationActive = state.value.conversationActive)
            // Server-side revocation runs on the scope, and runCatching discards any failure.
            if (revoking && owner != null) scope.launch { runCatching { discovery?.revokeConsent(owner) } }
        } else {
            mutable.value = state.value.copy(access = access, permissionPending = false)
            // Granting reloads only for a visible screen whose list is stale or empty.
            if (visible && (dirty || state.value.contacts.isEmpty())) refresh()
        }
    }

    fun refresh() {
        if (state.value.access != ContactsAccess.GRANTED || !visible) return
        // cancelOperations bumps generation before it is captured, so this request holds the new
        // value.
        cancelOperations()
        val request = generation
        mutable.value = state.value.copy(loading = true, notice = null)
        load = scope.launch {
            try {
                val loaded = source.load()
                // The load may resume after cancellation; never publish it for
                // a stale request.
                ensureActive()
                // Two checks are needed because both source.load and restoreEvidence suspend, and
                // a newer request can start during either.
                if (request != generation) return@launch
                restoreEvidence(loaded, request)
                ensureActive()
                if (request != generation) return@launch
                // The list counts as fresh only after a current load, so a cancelled load leaves
                // the next open reloading.
                dirty = false
                mutable.value = state.value.copy(contacts = loaded, loading = false)
                // Pruning follows publication because it checks selections against the new contact
                // list.
                pruneSelections()
                startNeeded()
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation ends the job normally instead of surfacing as a load
                // error.
                throw cancelled
            } catch (absent: SecurityException) {
                // Permission was revoked while loading.
                if (request == generation) updateAccess(ContactsAccess.DENIED)
            } catch (malformed: Exception) {
                // Other failures keep the previous contacts and show LOAD_ERROR, but only for the
                // current request.
                if (request == generation) mutable.value = state.value.copy(loading = false, notice = ContactsNotice.LOAD_ERROR)
            }
        }
    }

    /**
     * When the owner changed, restores that owner's stored evidence and removed
     * contacts, then drops evidence for numbers no longer on the device.
     */
    private suspend fun restoreEvidence(contacts: List<DeviceContact>, request: Int) {
        val owner = selfIdentity()
        // The store is read only when the owner changed; otherwise only the pruning below runs.
        if (cachedOwner != owner) {
            // Read the store on the cache dispatcher, bound to the owner
            // observed above and the current request.
            val restored = if (owner == null || consentedStore == null) emptyMap<String, ContactRegistration>() to emptySet<String>()
            else withContext(cacheDispatcher) { consentedStore.read(owner) to consentedStore.removedContacts(owner) }
            ensureCurrentCoroutineActive()
            // Discards the read if a newer request started or the identity switched while the
            // store was being read.
            if (request != generation || owner != selfIdentity()) return
            selection.clear()
            selectionNumbers.clear()
            evidence.clear()
            cachedOwner = owner
            // Bounds restored evidence, so a stored map of 12,000 entries keeps only the first
            // 10,000 in iteration order.
            evidence.putAll(restored.first.entries.take(CACHE_LIMIT).associate { it.key to it.value })
            mutable.value = state.value.copy(removedContactIds = restored.second.take(CACHE_LIMIT).toSet())
        }
        // The retained proof is the bounded server mapping only, never names.
        evidence.keys.retainAll(contacts.flatMap { it.numbers }.mapNotNull(::discoveryPhone).toSet())
        // Consent is re-read from the store; it is false in single-lookup mode, with no identity,
        // or with no store.
        mutable.value = state.value.copy(automaticConsent = !singleLookupOnly && owner != null && consentedStore?.automaticConsent(owner) == true)
        // Writes back the pruned map, so stored evidence also loses numbers removed from the
        // device.
        if (owner != null && state.value.automaticConsent) persist(owner)
    }

    fun consent(allowed: Boolean) {
        // No automatic consent in single-lookup mode: the explicit Check tap
        // is the consent.
        if (singleLookupOnly) return
        // Without an identity, a consent choice is ignored.
        val owner = selfIdentity() ?: return
        // Cancels before writing consent, so no running lookup publishes under the old choice.
        cancelOperations()
        consentedStore?.automaticConsent(owner, allowed)
        mutable.value = state.value.copy(automaticConsent = allowed, consentNeeded = false, notice = null)
        // Withdrawal clears memory, selection, stored evidence and removed ids, then bumps
        // evidenceRevision so registration answers can be re-read.
        if (!allowed) {
            evidence.clear()
            selection.clear()
            selectionNumbers.clear()
            consentedStore?.clear(owner)
            mutable.value = state.value.copy(
                selected = emptyList(),
                removedContactIds = emptySet(),
                evidenceRevision = state.value.evidenceRevision + 1,
            )
            // The server revocation is fire-and-forget; runCatching discards any failure.
            scope.launch { runCatching { discovery?.revokeConsent(owner) } }
        } else {
            // Re-arms only when the ALL group is visible, then tries discovery at once.
            armed = visible && state.value.group == ContactsGroup.ALL
            startNeeded()
        }
    }

    fun dismissConsent() {
        mutable.value = state.value.copy(consentNeeded = false)
        // Disarming stops startNeeded from raising consentNeeded again until ALL is reopened.
        armed = false
    }

    fun requestConsent() {
        if (!singleLookupOnly) mutable.value = state.value.copy(consentNeeded = true)
    }

    // Each condition is required; a missing discovery API alone disables automatic lookup.
    internal fun mayCheck(): Boolean = visible && armed && state.value.group == ContactsGroup.ALL &&
        state.value.access == ContactsAccess.GRANTED && !state.value.conversationActive && discovery != null

    private fun startNeeded() {
        if (singleLookupOnly) return
        // Only one load, lookup or action runs at a time.
        if (!mayCheck() || state.value.loading || lookup?.isActive == true || action?.isActive == true) return
        // Without consent this asks for consent instead of looking numbers up.
        if (!state.value.automaticConsent) {
            mutable.value = state.value.copy(consentNeeded = true)
            return
        }
        if (clock() < retryAt) return
        // Normalizes and dedupes before skipping numbers with unexpired evidence, so two formats
        // of one phone cost a single lookup; the batch is capped at CACHE_LIMIT.
        val numbers = state.value.contacts
            .flatMap { it.numbers }
            .mapNotNull(::discoveryPhone)
            .distinct()
            .filterNot { current -> evidence[current]?.let { clock() < it.expiresAtMillis } ?: false }
            .take(CACHE_LIMIT)
        if (numbers.isEmpty()) return
        val request = generation
        // The owner is captured with the generation so the lookup can detect an identity change.
        val owner = selfIdentity() ?: return
        mutable.value = state.value.copy(discovering = true, notice = null)
        lookup = scope.launch { runContactDiscovery(this@DeviceContactsController, numbers, request, owner) }
    }

    internal suspend fun persist(owner: String) {
        // Write a consistent snapshot on the cache dispatcher, not on the
        // caller's thread.
        val snapshot = evidence.toMap()
        withContext(cacheDispatcher) { consentedStore?.write(owner, snapshot) }
    }

    private suspend fun ensureCurrentCoroutineActive() {
        coroutineContext.ensureActive()
    }

    /** Sets the search query, capped at 100 characters. */
    fun setQuery(value: String) { mutable.value = state.value.copy(query = value.take(100)) }

    fun registration(number: ContactNumber): ContactRegistration {
        // Evidence counts only when it belongs to the current identity. A number with no evidence
        // or no normalized phone falls back to the repository by its key.
        val cached = if (cachedOwner == selfIdentity()) discoveryPhone(number)?.let { evidence[it] ?: registrations.registration(number.key) } ?: registrations.registration(number.key) else registrations.registration(number.key)
        // Expiry only marks the registration stale.
        return cached.copy(stale = cached.stale || clock() >= cached.expiresAtMillis)
    }

    fun registration(contact: DeviceContact): ContactRegistration {
        val known = contact.numbers.map { registration(it) }
        // Collects distinct accounts claimed by this contact's numbers. Two different accounts
        // give an unknown registration, and exactly one account wins.
        val agreeingServerIds = known.filter { it.status == HxContactStatus.HAS_HX_TALK && !it.serverUserId.isNullOrBlank() }
            .distinctBy { it.serverUserId }
        if (agreeingServerIds.size > 1) return ContactRegistration()
        agreeingServerIds.firstOrNull()?.let { return it }
        // NO_HX_TALK needs every number to say so with a fresh entry; one stale or unknown number
        // makes the whole contact unknown.
        return if (known.isNotEmpty() && known.all { it.status == HxContactStatus.NO_HX_TALK && !it.stale }) {
            ContactRegistration(status = HxContactStatus.NO_HX_TALK)
        } else ContactRegistration()
    }

    fun hasKnownUser(contact: DeviceContact): Boolean =
        contact.numbers.any { registration(it).status == HxContactStatus.HAS_HX_TALK }

    fun communicationChoices(contact: DeviceContact): List<ContactNumber> {
        // The sort is stable, so invitable numbers come first in their original order, and
        // distinctBy keeps the first number for each account.
        val choices = contact.numbers.filter { registration(it).knownUser }
            .sortedBy { if (registration(it).canInvite) 0 else 1 }
        // One destination per server account, preferring invitable numbers.
        return choices.distinctBy { registration(it).serverUserId }
    }

    fun visibleInGroup(contact: DeviceContact, group: ContactsGroup = state.value.group): Boolean =
        group == ContactsGroup.ALL || (contact.id !in state.value.removedContactIds && hasKnownUser(contact))

    /**
     * Hide the native-device row from Hx Talk's own list only. This leaves the
     * system Contacts provider untouched.
     */
    fun removeFromHxTalk(contactId: String): Boolean = changeContactVisibility(contactId, removed = true)

    /** Undo the Hx Talk-only suppression, again without touching device data. */
    fun restoreToHxTalk(contactId: String): Boolean = changeContactVisibility(contactId, removed = false)

    private fun changeContactVisibility(contactId: String, removed: Boolean): Boolean {
        val owner = selfIdentity() ?: return false
        // Refuses during a load or conversation, or when evidence belongs to another owner.
        if (state.value.access != ContactsAccess.GRANTED || state.value.loading || state.value.conversationActive || cachedOwner != owner) return false
        val contact = state.value.contacts.firstOrNull { it.id == contactId } ?: return false
        // Only contacts with a known user can be removed; restoring has no such check.
        if (removed && !hasKnownUser(contact)) return false
        val next = if (removed) state.value.removedContactIds + contactId else state.value.removedContactIds - contactId
        // A change that alters nothing counts as success without a store write.
        if (next == state.value.removedContactIds) return true
        // Persist the local visibility choice first, then update the UI.
        try {
            // A set over CACHE_LIMIT throws here and is reported as LOCAL_CHANGE_ERROR, like a
            // failed store write.
            require(next.size <= CACHE_LIMIT)
            consentedStore?.removedContacts(owner, next)
        } catch (_: Exception) {
            notice(ContactsNotice.LOCAL_CHANGE_ERROR); return false
        }
        if (removed) {
            // Removing a contact also deselects it.
            selection.remove(contactId)
            selectionNumbers.remove(contactId)
        }
        mutable.value = state.value.copy(selected = selection.selected, removedContactIds = next, notice = null)
        return true
    }

    fun messageTarget(contactId: String, numberKey: String): ContactMessageTarget? {
        if (state.value.access != ContactsAccess.GRANTED || state.value.loading) return null
        val contact = state.value.contacts.firstOrNull { it.id == contactId } ?: return null
        val number = contact.numbers.firstOrNull { it.key == numberKey } ?: return null
        val reg = registration(number)
        // Needs an invitable registration that does not point at the current identity, plus a
        // normalizable phone below.
        if (!reg.canInvite || reg.serverUserId == selfIdentity()) return null
        val ephemeral = discoveryPhone(number) ?: return null
        return ContactMessageTarget(contact.id, number.key, reg.serverUserId!!, contact.name, ephemeral)
    }

    /** A contact number verified to belong to an account, with its discovery phone. */
    internal data class ActionNumber(
        val contactId: String,
        val number: ContactNumber,
        val phone: String,
        val account: String,
    )

    private fun actionNumber(contactId: String, numberKey: String?, expectedAccount: String? = null): ActionNumber? {
        val number = state.value.contacts.firstOrNull { it.id == contactId }
            ?.numbers?.firstOrNull { it.key == numberKey } ?: return null
        val reg = registration(number)
        /**
         * Null when the contact or number is gone, the user is unknown, the account differs from
         * expectedAccount, or the number does not normalize.
         */
        if (!reg.knownUser || (expectedAccount != null && reg.serverUserId != expectedAccount)) return null
        return ActionNumber(contactId, number, discoveryPhone(number) ?: return null, reg.serverUserId!!)
    }

    /** Re-verify one number immediately before a message action. Null means it
     *  could not be verified. */
    suspend fun resolveMessageTarget(contactId: String, numberKey: String?, expectedAccount: String? = null): ContactMessageTarget? {
        val chosen = actionNumber(contactId, numberKey, expectedAccount)
            ?: return null.also { notice(ContactsNotice.NOT_VERIFIED) }
        if (!resolveActions(listOf(chosen))) return null
        // The target is rebuilt after the re-check and must keep the same account, so a change
        // during the check gives null.
        return messageTarget(contactId, chosen.number.key)?.takeIf { it.account == chosen.account }
    }

    suspend fun resolveCallInviteTarget(
        contactId: String,
        numberKey: String,
        expectedAccount: String?,
    ): ContactMessageTarget? {
        val requestedOwner = selfIdentity() ?: return null
        if (state.value.loading) {
            // Waits up to 15 seconds for a running load; a timeout reports LOAD_ERROR and returns
            // null.
            withTimeoutOrNull(15_000L) { state.first { !it.loading } }
                ?: return null.also { notice(ContactsNotice.LOAD_ERROR) }
        }
        // An identity switch during the wait voids the request.
        if (requestedOwner != selfIdentity()) return null.also { notice(ContactsNotice.NOT_VERIFIED) }
        val chosen = actionNumber(contactId, numberKey, expectedAccount) ?: return null
        if (!resolveActions(listOf(chosen), explicitCallInvite = true)) return null
        return messageTarget(contactId, numberKey)?.takeIf { it.account == chosen.account }
    }

    /** Re-verify every selected member's current phone evidence, then return
     *  the accounts in selection order. */
    suspend fun resolveSelected(expectedAccounts: List<String>): List<String>? {
        // Accepts one to three accounts only.
        if (expectedAccounts.isEmpty() || expectedAccounts.size > 3) return null
        // The selection must still list exactly the expected accounts, in order.
        if (state.value.selected.map { it.serverUserId } != expectedAccounts) return null
        // A member without a recorded number, or whose number no longer verifies, makes the whole
        // call return null through the labelled return.
        val refreshed = state.value.selected.map { selected ->
            val number = selectionNumbers[selected.contactId]
                ?: return@resolveSelected null
            actionNumber(selected.contactId, number.key, selected.serverUserId)
                ?: return@resolveSelected null
        }
        // No partial membership: all selected numbers are re-verified together.
        return expectedAccounts
            .takeIf { resolveActions(refreshed) && state.value.selected.map { it.serverUserId } == it }
    }

    private suspend fun resolveActions(
        chosen: List<ActionNumber>,
        explicitCallInvite: Boolean = false,
    ): Boolean = coroutineScope { resolveActionsBody(this, explicitCallInvite, chosen) }

    internal fun noticeClear() {
        mutable.value = state.value.copy(notice = null)
    }

    fun toggleSelection(contactId: String, numberKey: String? = null) {
        val contact = state.value.contacts.firstOrNull { it.id == contactId } ?: return
        if (state.value.access != ContactsAccess.GRANTED || state.value.loading) return
        // Tapping a selected contact deselects it.
        if (selection.selected.any { it.contactId == contactId }) {
            selection.remove(contactId)
            selectionNumbers.remove(contactId)
        } else {
            // A given number uses that number's registration, and a missing number gives an
            // unknown one; otherwise the contact-wide combination is used.
            val reg = if (numberKey != null) {
                contact.numbers.firstOrNull { it.key == numberKey }?.let(::registration) ?: ContactRegistration()
            } else registration(contact)
            if (reg.canInvite && reg.serverUserId == selfIdentity()) {
                notice(ContactsNotice.SELF); return
            }
            when (selection.add(contactId, reg)) {
                SelectionResult.NOT_VERIFIED -> {
                    notice(ContactsNotice.NOT_VERIFIED); return
                }
                SelectionResult.FULL -> {
                    notice(ContactsNotice.GROUP_FULL); return
                }
                SelectionResult.SELF -> {
                    notice(ContactsNotice.SELF); return
                }
                else -> Unit
            }
            // Records the first invitable number for the chosen account. With none, no number is
            // recorded, so pruneSelections later drops the member.
            contact.numbers.firstOrNull { registration(it).canInvite && registration(it).serverUserId == reg.serverUserId }
                ?.let { selectionNumbers[contactId] = it }
        }
        mutable.value = state.value.copy(selected = selection.selected, notice = null)
    }

    internal fun pruneSelections() {
        val byId = state.value.contacts.associateBy { it.id }
        for (item in selection.selected) {
            val number = selectionNumbers[item.contactId]
            // A member stays only if its recorded number is still on the contact and still maps to
            // the same known, unchanged account.
            if (number != null && byId[item.contactId]?.numbers?.contains(number) == true && registration(number).knownUser &&
                !registration(number).accountChanged && registration(number).serverUserId == item.serverUserId) continue
            selection.remove(item.contactId)
            selectionNumbers.remove(item.contactId)
        }
        mutable.value = state.value.copy(selected = selection.selected)
    }

    /** One explicit number check. Never a background bulk lookup. */
    fun checkSelectedNumber(contactId: String, numberKey: String, consent: ContactDiscoveryConsent) {
        // One lookup at a time, and none during a conversation.
        if (state.value.access != ContactsAccess.GRANTED || state.value.discovering || state.value.conversationActive) return
        val contact = state.value.contacts.firstOrNull { it.id == contactId } ?: return
        val number = contact.numbers.firstOrNull { it.key == numberKey } ?: return
        val phone = discoveryPhone(number) ?: return notice(ContactsNotice.INVALID_NUMBER)
        val api = discovery ?: return notice(ContactsNotice.DISCOVERY_UNAVAILABLE)
        val owner = selfIdentity() ?: return notice(ContactsNotice.DISCOVERY_UNAVAILABLE)
        // In single-lookup mode a number with a fresh, known result is not checked again.
        if (singleLookupOnly) {
            // One local cooldown across every contact.
            if (clock() < retryAt) return
            val previous = registration(number)
            if (previous.status != HxContactStatus.UNKNOWN && !previous.stale) return
        }
        val request = generation
        mutable.value = state.value.copy(discovering = true, notice = null)
        // The job receives the generation and owner captured here so it can compare them on
        // completion.
        lookup = scope.launch { checkSelectedNumberLookup(this, api, phone, consent, request, owner) }
    }

    fun pauseDiscovery() = closeScreen()

    fun notice(value: ContactsNotice) { mutable.value = state.value.copy(notice = value) }

    internal fun cancelOperations() {
        // Bumping first makes every job's generation check fail even if it resumes after cancel.
        generation++
        lookup?.cancel(); lookup = null
        load?.cancel(); load = null
        action?.cancel(); action = null
        // Flags are reset here because cancelled jobs may never clear them.
        mutable.value = state.value.copy(discovering = false, loading = false, actionContactId = null)
    }

    fun leave() {
        // Drops all in-memory data and keeps only conversationActive; the consent store is left
        // untouched.
        closeScreen(); dirty = true; cachedOwner = null
        evidence.clear(); normalized.clear(); selection.clear(); selectionNumbers.clear()
        mutable.value = DeviceContactsState(conversationActive = state.value.conversationActive)
    }
    // Bounds restored evidence, removed ids and each discovery batch.
    companion object { const val CACHE_LIMIT = 10_000 }
}
