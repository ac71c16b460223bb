/*
 * Drives the app on a Robolectric phone against the stub server to check how a signed-in user
 * meets incoming calls. A Peer signs in and dials this device's account. The stub push is then
 * delivered, and each test acts on the notification or the incoming screen and checks the call's
 * state on the server. Stub server collections are read only under StubServer.lock, because server
 * threads change them. The fresh() hook clears the incoming screens, the account process and the
 * IncomingActions values before and after every test, so nothing carries over between tests.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cynovex.hxtalk.account.AccountProcess
import host.Peer
import host.Phone
import host.background
import host.closeIncomingScreens
import host.command
import host.currentCall
import host.deliver
import host.elapse
import host.inbox
import host.joinMedia
import host.line
import host.lock
import host.notifications
import host.push
import host.receiveMessages
import host.slide
import host.system
import host.tapNotification
import host.signInAccount
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Accounts
import stub.server.Calls
import stub.server.Firebase
import stub.server.Push
import stub.server.StubServer

/** Incoming calls as a signed-in user meets them: the other phone calls, its push comes in. */
@RunWith(RobolectricTestRunner::class)
class IncomingJobsTest {
    /**
     * One empty compose rule is shared by the JUnit rule and by Phone, so both drive the same
     * Compose host.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    /**
     * Order 0 makes Phone the outer rule: it is set up before the compose rule and torn down after
     * it.
     */
    @get:Rule(order = 0) val phone = Phone(compose)

    @Before @After
    fun fresh() {
        closeIncomingScreens()
        AccountProcess.end()
        // pending and preparation live on an object, so within one process they outlive a test
        // unless cleared here.
        IncomingActions.pending.value = null
        IncomingActions.preparation.value = null
    }

    /**
     * For example, number(12) gives "+385918000012"; the four-digit padding keeps the numbers of
     * different tests apart.
     */
    private fun number(n: Int) = "+38591800%04d".format(n)
    /**
     * Takes the newest session for that phone number and throws if there is none.
     */
    private fun session(number: String) = synchronized(StubServer.lock) { Accounts.sessions.last { it.account.phone == number } }

    /**
     * Polls up to 100 times, 0.1 s of phone time apart (about 10 s), and returns as soon as check
     * passes; otherwise it fails with a dump of the current screen.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(100) { if (check()) return; phone.wait(0.1) }
        error("$what did not happen; screen:\n${phone.screen()}")
    }

    /** Signs a new account in from the welcome screen (notifications and microphone allowed). */
    private fun signIn(me: String, allow: Boolean = true) {
        // With allow = false no permission is granted, which the registration test relies on.
        if (allow) phone.grant("POST_NOTIFICATIONS", "RECORD_AUDIO")
        phone.signInAccount(me)
    }

    /**
     * The display name set here is what the notification and the incoming screen are expected to
     * show.
     */
    private fun ana(number: String) = Peer(number).signIn().also { it.request("PUT", "/me/profile", JSONObject().put("display_name", "Ana Anić")) }

    /** [peer] calls [me] while the app is in the background; its push comes in. Returns the call. */
    private fun ring(peer: Peer, me: String): String {
        // The test waits until this session has a push device, so that the dial's push has
        // somewhere to go.
        until("push registration") { synchronized(StubServer.lock) { Push.device(session(me).id) } != null }
        phone.background()
        val call = peer.command("dial", targets = listOf(session(me).account.id)).getString("id")
        // Exactly one push must be waiting for the phone.
        assertEquals(1, phone.push())
        return call
    }

    /**
     * Fails if the call is null or if the account is not present exactly once among the
     * participants.
     */
    private fun state(call: JSONObject?, account: String) = call!!.getJSONArray("participants").let { list ->
        (0 until list.length()).map(list::getJSONObject).single { it.getString("account_id") == account }.getString("state")
    }

    /** Waits until [text] shows, the system opening what the app asks for meanwhile. */
    private fun opens(text: String) = until(text) { phone.system(); phone.has(text) }

    /**
     * Only incoming-call lines are kept, so missed-call and other notifications do not count.
     */
    private fun alerts() = phone.notifications().map { it.line() }.filter { "Dolazni HX Talk poziv" in it }

    @Test
    fun signInRegistersThisDevicesPushTokenOnceNotificationsAreAllowed() {
        // Without notification permission, no push device appears even after a second.
        signIn(number(1), allow = false)
        phone.wait(1.0)
        assertNull(synchronized(StubServer.lock) { Push.device(session(number(1)).id) })
        phone.grant("POST_NOTIFICATIONS")
        phone.launch()
        phone.await("Postavke")
        // Registration happens only after the grant and a relaunch.
        until("registration") { synchronized(StubServer.lock) { Push.device(session(number(1)).id) } != null }
        // The registered token must be one the stub Firebase issued.
        assertTrue(synchronized(StubServer.lock) { Push.device(session(number(1)).id) in Firebase.messagingTokens.values })
    }

    @Test
    fun theCallsPushShowsItsNotificationAndTheScreenWithTheCallersName() {
        val ana = ana(number(12))
        signIn(number(11))
        ring(ana, number(11))
        // A single line: caller name, label, and three actions in brackets.
        assertEquals(listOf("Ana Anić · Dolazni HX Talk poziv [Prihvati] [Odbij] [Pošalji poruku]"), alerts())
        phone.tapNotification("Ana Anić")
        phone.await("Povuci za prihvat")
        // The incoming screen stands alone, without the contacts list behind it.
        assertTrue(phone.has("Ana Anić") && phone.has("Dolazni HX Talk poziv") && !phone.has("Kontakti"))
    }

    @Test
    fun acceptOnTheScreenJoinsTheCallInTheApp() {
        val ana = ana(number(22))
        signIn(number(21))
        val call = ring(ana, number(21))
        phone.tapNotification("Ana Anić")
        // The slide gesture needs the compose rule itself, not only the phone.
        phone.slide(compose, "Povuci za prihvat")
        opens("Priprema razgovora")
        ana.joinMedia(call)
        // The state is "joined" only after both the phone's accept and the peer's media join.
        until("joined") { state(ana.currentCall(), session(number(21)).account.id) == "joined" }
        // Accepting removes the incoming alert.
        assertTrue(alerts().isEmpty())
    }

    @Test
    fun acceptOnTheLockedScreenShowsOnlyTheCallUntilUnlocked() {
        val ana = ana(number(32))
        signIn(number(31))
        // Locking first makes the alert arrive on a locked screen.
        phone.lock(true)
        ring(ana, number(31))
        phone.tapNotification("Ana Anić", "Prihvati")
        opens("Otključaj i otvori aplikaciju")
        assertFalse(phone.has("Kontakti"))
        // Either state passes, because the participant can move from accepted to joined while the
        // test polls.
        until("accepted") { state(ana.currentCall(), session(number(31)).account.id) in setOf("accepted", "joined") }
        phone.lock(false)
        phone.system()
        phone.await("Kontakti")
        // After unlocking, the locked-call placeholder must be gone.
        assertFalse(phone.has("Otključaj i otvori aplikaciju"))
    }

    @Test
    fun declineRejectsTheCallOnTheServer() {
        val ana = ana(number(42))
        signIn(number(41))
        ring(ana, number(41))
        phone.tapNotification("Ana Anić")
        phone.tap("Odbij")
        phone.await("Poziv više nije dostupan")
        assertEquals("rejected", ana.currentCall()!!.getString("status"))
        // The caller's inbox holds exactly one notice, of kind rejected.
        assertEquals(listOf("rejected"), ana.inbox().map { it.getString("kind") })
    }

    @Test
    fun aQuickReplySendsItsTextToTheCaller() {
        val ana = ana(number(52))
        signIn(number(51))
        ring(ana, number(51))
        phone.tapNotification("Ana Anić", "Pošalji poruku")
        // The canned reply shown as a bracketed line marks the reply screen as ready.
        until("the reply's recipient") { "[${IncomingContract.CANNED_REPLY}]\n" in phone.screen() }
        phone.tap(IncomingContract.CANNED_REPLY)
        until("reply") { ana.inbox().any { it.getString("kind") == "reply" } }
        // Exactly one reply notice must exist, carrying the canned text unchanged.
        assertEquals(IncomingContract.CANNED_REPLY, ana.inbox().single { it.getString("kind") == "reply" }.getString("text"))
    }

    @Test
    fun aCallThatTimesOutLeavesAMissedCallNoticeThatOffersAMessage() {
        val ana = ana(number(62))
        signIn(number(61))
        // No ring() here: the app stays in the foreground and no push is awaited.
        ana.command("dial", targets = listOf(session(number(61)).account.id))
        // The stub clock moves one second past the ring length, so the server times the call out.
        elapse(Calls.RING_SECONDS + 1)
        // The app's inbox is fetched again within 15 s while it is open.
        phone.wait(16.0)
        // The missed-call notification keeps the caller's name in front of the label.
        assertTrue(phone.notifications().any { it.line().startsWith("Ana Anić · Propušteni HX Talk poziv") })
        phone.tap("Obavijesti")
        phone.await("Propušten")
        // Its notification's message is written at once, over the caller's thread.
        phone.tapNotification("Propušteni", "Pošalji poruku")
        opens("Poruka: Ana Anić")
        phone.type("Poruka", "Javim se uskoro")
        phone.tap("Pošalji")
        until("the message") { ana.receiveMessages().any { it.getString("text") == "Javim se uskoro" } }
    }

    @Test
    fun aPushForAnExpiredOrAnotherAccountsCallShowsNothing() {
        val ana = ana(number(72))
        val bob = Peer(number(73)).signIn()
        signIn(number(71))
        val me = session(number(71))
        // The same registration wait as ring(), spelled out so the first push can be left to
        // expire.
        until("push registration") { synchronized(StubServer.lock) { Push.device(me.id) } != null }
        phone.background()
        ana.command("dial", targets = listOf(me.account.id))
        // The call expires before its push is read, so that push must show nothing.
        elapse(Calls.RING_SECONDS + 1)
        assertEquals(1, phone.push())
        // This call is from a second peer to the first peer, so this account is not one of its
        // targets.
        val other = bob.command("dial", targets = listOf(ana.account)).getString("id")
        // The payload has the right shape and claims this account and session, with an expiry 40 s
        // ahead in seconds, but the call does not belong to this account.
        phone.deliver(mapOf(
            "type" to "hx_call_alert_v1", "event_id" to UUID.randomUUID().toString(), "call_id" to other,
            "account_id" to me.account.id, "session_id" to me.id, "expires_at" to (Calls.now() / 1000 + 40).toString(),
        ))
        phone.wait(1.0)
        // Neither the expired push nor the mismatched one may leave an incoming alert.
        assertTrue(alerts().isEmpty())
    }
}
