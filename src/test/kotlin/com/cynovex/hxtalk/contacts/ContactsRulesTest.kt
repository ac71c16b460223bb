/*
 * Unit-tests DeviceContactsController against in-memory fakes. The fake api records each call's
 * numbers in asked and answers from registered, or throws failure; the fake store keeps consent
 * and cached answers per owner; and the clock reads the mutable now. open builds a controller on
 * Dispatchers.Unconfined and walks it through consent, granted access, the ALL group and
 * openScreen, so discovery runs inside those calls and assertions can follow at once. Tests move
 * now forward, call reopen to start another pass, and count entries in asked to see whether the
 * controller asked again.
 */
package com.cynovex.hxtalk.contacts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The discovery rules the contacts screen rests on: chunks, TTL caps, consent, rate limiting, re-checks of one number. */
class ContactsRulesTest {
    /**
     * Fake clock in milliseconds; tests add to it to cross TTL, retry and rate-limit boundaries.
     */
    private var now = 1_000_000_000L
    /**
     * One entry per server call: the whole batch for checkNumbers and a one-element list for
     * checkSelectedNumber, so asked.size counts calls.
     */
    private val asked = mutableListOf<List<String>>()
    private val registered = mutableMapOf<String, String>()
    /**
     * Answer lifetime by status: a day for registered numbers and an hour for the rest; tests
     * replace it to go past the caps.
     */
    private var ttl = { status: HxContactStatus -> if (status == HxContactStatus.HAS_HX_TALK) 86_400_000L else 3_600_000L }
    private var failure: Exception? = null
    private var revoked = 0

    /**
     * A number in registered gets HAS_HX_TALK with its account id, and any other number gets
     * NO_HX_TALK with null; the expiry is now plus ttl, e.g. 1_000_000_000 + 3_600_000 for an
     * unregistered number.
     */
    private fun answer(phone: String) = registered[phone].let {
        val status = if (it != null) HxContactStatus.HAS_HX_TALK else HxContactStatus.NO_HX_TALK
        ContactRegistration(status, it, now + ttl(status))
    }

    /** The server as the app sees it: answers from [registered], or throws [failure]. */
    private val api = object : PrivateContactDiscoveryApi {
        override suspend fun checkSelectedNumber(phoneE164: String, consent: ContactDiscoveryConsent): ContactRegistration {
            // The number is recorded before the failure is thrown, so a failed call still counts
            // in asked.
            asked += listOf(phoneE164); failure?.let { throw it }; return answer(phoneE164)
        }
        override suspend fun checkNumbers(phones: List<String>, owner: String): Map<String, ContactRegistration> {
            asked += phones; failure?.let { throw it }; return phones.associateWith(::answer)
        }
        // Call-invite checks reuse the single-number path with consent given, so they also land in
        // asked.
        override suspend fun checkCallInviteNumber(phoneE164: String, owner: String) = checkSelectedNumber(phoneE164, ContactDiscoveryConsent(true))
        override suspend fun revokeConsent(owner: String) { revoked++ }
    }

    /** The device's consent store, in memory. */
    private val store = object : ConsentedContactStore {
        // Cached answers per owner, keyed by number.
        val evidence = mutableMapOf<String, Map<String, ContactRegistration>>()
        val consent = mutableMapOf<String, Boolean>()
        override fun read(owner: String) = evidence[owner].orEmpty()
        override fun write(owner: String, values: Map<String, ContactRegistration>) { evidence[owner] = values }
        // A missing entry reads as no consent.
        override fun automaticConsent(owner: String) = consent[owner] == true
        override fun automaticConsent(owner: String, allowed: Boolean) { consent[owner] = allowed }
        override fun clear(owner: String) { evidence.remove(owner); consent.remove(owner) }
        override fun clearAll() { evidence.clear(); consent.clear() }
    }

    /**
     * Contact i has id "i" and the number +3859170 followed by i in five digits, e.g. 7 gives
     * +385917000007, which lets tests address contacts by index.
     */
    private fun contacts(count: Int) = List(count) { DeviceContact("$it", "Kontakt $it", listOf(ContactNumber("+3859170%05d".format(it), null))) }

    /** The screen opened on the ALL group with access granted; work runs at once. */
    private fun open(book: List<DeviceContact>, consented: Boolean = true, single: Boolean = false) = DeviceContactsController(
        source = object : DeviceContactsSource { override suspend fun load() = book },
        scope = CoroutineScope(Dispatchers.Unconfined),
        discovery = api, selfIdentity = { "me" }, clock = { now }, consentedStore = store,
        cacheDispatcher = Dispatchers.Unconfined, singleLookupOnly = single,
    ).apply {
        // Consent is stored before access is granted, so a consenting owner's book is checked as
        // soon as the screen opens.
        store.automaticConsent("me", consented)
        updateAccess(ContactsAccess.GRANTED)
        openGroup(ContactsGroup.ALL)
        openScreen()
    }

    /**
     * Closing and opening again starts a new discovery pass, which skips answers that are still
     * fresh.
     */
    private fun DeviceContactsController.reopen() { closeScreen(); openScreen() }
    private fun DeviceContactsController.status(id: String) = registration(state.value.contacts.first { it.id == id }).status

    @Test
    fun discoveryAsksInChunksOf250AndMarksEachNumber() {
        // The number of contact 7.
        registered["+385917000007"] = "b0b"
        val c = open(contacts(600))
        // 600 numbers go out in batches of at most 250: 250 + 250 + 100.
        assertEquals(listOf(250, 250, 100), asked.map { it.size })
        assertEquals(600, asked.flatten().toSet().size)
        assertEquals(HxContactStatus.HAS_HX_TALK, c.status("7"))
        assertEquals(HxContactStatus.NO_HX_TALK, c.status("8"))
        // Every answer, registered or not, is cached in the store.
        assertEquals(600, store.read("me").size)
        // Fresh answers are not asked again.
        c.reopen()
        // Still three calls, since every cached answer is within its TTL.
        assertEquals(3, asked.size)
    }

    @Test
    fun answersBeyondTheirTtlCapAreRefusedAndExpiredOnesAskedAgain() {
        // Registered answers may live a day at most, unregistered ones an hour.
        ttl = { 86_400_001L }
        registered["+385917000000"] = "b0b"
        val c = open(contacts(1))
        assertEquals(ContactsNotice.DISCOVERY_ERROR, c.state.value.notice)
        assertEquals(HxContactStatus.UNKNOWN, c.status("0"))
        // A refused answer is retried after 30 s, not before.
        ttl = { 3_600_000L }
        // 29_999 ms after the refusal there is no retry; the next millisecond reaches 30 s and the
        // number is asked again.
        now += 29_999; c.reopen()
        assertEquals(1, asked.size)
        now += 1; c.reopen()
        assertEquals(HxContactStatus.HAS_HX_TALK, c.status("0"))
        // At its expiry the mark turns stale, and the number is asked again.
        now += 3_600_000
        assertTrue(c.registration(c.state.value.contacts[0]).stale)
        c.reopen()
        assertEquals(3, asked.size)
    }

    @Test
    fun discoveryWaitsForConsentAndRevokingItClearsTheMarks() {
        registered["+385917000001"] = "b0b"
        // Without consent nothing is asked and the state asks for consent.
        val c = open(contacts(2), consented = false)
        assertTrue(asked.isEmpty())
        assertTrue(c.state.value.consentNeeded)
        c.consent(true)
        assertEquals(HxContactStatus.HAS_HX_TALK, c.status("1"))
        assertTrue(store.automaticConsent("me"))
        // Withdrawing consent calls revokeConsent once, clears the store's flag and answers, and
        // resets the status to UNKNOWN; the later reopen asks nothing more.
        c.consent(false)
        assertEquals(HxContactStatus.UNKNOWN, c.status("1"))
        assertEquals(1, revoked)
        assertFalse(store.automaticConsent("me"))
        assertTrue(store.read("me").isEmpty())
        c.reopen()
        assertEquals(1, asked.size)
    }

    @Test
    fun rateLimitedDiscoveryWaitsForTheServersTime() {
        failure = ContactDiscoveryFailure(ContactDiscoveryProblem.RATE_LIMITED, 90_000)
        val c = open(contacts(1))
        assertEquals(ContactsNotice.DISCOVERY_RATE_LIMITED, c.state.value.notice)
        // 89_999 ms into the server's 90_000 ms wait, so still one call.
        now += 89_999; c.reopen()
        assertEquals(1, asked.size)
        // Without the server's time the app waits a minute.
        failure = ContactDiscoveryFailure(ContactDiscoveryProblem.RATE_LIMITED)
        // At 90_000 ms the retry goes out and is limited again, this time with no wait given, so
        // the next retry waits 60_000 ms.
        now += 1; c.reopen()
        assertEquals(2, asked.size)
        now += 59_999; c.reopen()
        assertEquals(2, asked.size)
        failure = null
        now += 1; c.reopen()
        assertEquals(HxContactStatus.NO_HX_TALK, c.status("0"))
    }

    @Test
    fun aCallInviteReverifiesItsNumberAndRefusesOneThatMovedToAnotherAccount() = runBlocking {
        registered["+385917000000"] = "b0b"
        val c = open(contacts(1))
        val key = c.state.value.contacts[0].numbers[0].key
        // A mark that expires within 30 s is asked again, for this one number.
        now += 86_400_000 - 10_000
        assertEquals("b0b", c.resolveCallInviteTarget("0", key, "b0b")?.account)
        assertEquals(listOf("+385917000000"), asked.last())
        // Again 10 s before the renewed answer's expiry, after the number moved to c0c; the
        // re-check no longer matches b0b, so resolution returns null.
        now += 86_400_000 - 10_000
        registered["+385917000000"] = "c0c"
        assertNull(c.resolveCallInviteTarget("0", key, "b0b"))
        assertEquals(ContactsNotice.ACCOUNT_CHANGED, c.state.value.notice)
    }

    @Test
    fun singleLookupChecksOnlyTheChosenNumberAndNotAFreshOneAgain() {
        // In single-lookup mode consent alone asks nothing; only checkSelectedNumber asks, and
        // only for the chosen number.
        val c = open(contacts(3), single = true)
        c.consent(true)
        assertTrue(asked.isEmpty())
        c.checkSelectedNumber("1", c.state.value.contacts[1].numbers[0].key, ContactDiscoveryConsent(true))
        assertEquals(listOf(listOf("+385917000001")), asked)
        assertEquals(HxContactStatus.NO_HX_TALK, c.status("1"))
        assertEquals(HxContactStatus.UNKNOWN, c.status("0"))
        // A second check of the same number while its answer is fresh is not sent.
        c.checkSelectedNumber("1", c.state.value.contacts[1].numbers[0].key, ContactDiscoveryConsent(true))
        assertEquals(1, asked.size)
    }
}
