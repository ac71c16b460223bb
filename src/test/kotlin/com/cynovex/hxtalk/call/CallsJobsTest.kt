/*
 * Drives the app under Robolectric through the Phone rule on a Compose host. A stub server holds
 * accounts, calls and media rooms, and Peer objects act as other signed-in accounts. Each test
 * signs in with its own numbers and reaches a call through contact discovery or an incoming dial.
 * It then checks both the screen text and the stub server's view of call state and room
 * membership, reading that state only under StubServer.lock. AccountProcess and the address book
 * are reset before and after every test, so no call or contact carries over.
 */
package com.cynovex.hxtalk.call

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.cynovex.hxtalk.account.AccountProcess
import host.Peer
import host.Phone
import host.answerPermissions
import host.command
import host.currentCall
import host.elapse
import host.joinMedia
import host.signInAccount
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToneGenerator
import stub.device.AddressBook
import stub.server.Accounts
import stub.server.Calls
import stub.server.Media
import stub.server.StubServer

/** Account calls and test credits as a new user meets them, from MainActivity's welcome screen. */
@RunWith(RobolectricTestRunner::class)
class CallsJobsTest {
    /**
     * One compose rule instance serves as a rule and is also passed into Phone. Phone has order 0,
     * so it wraps the compose rule.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    @get:Rule(order = 0) val phone = Phone(compose)

    /**
     * Runs both before and after each test.
     */
    @Before @After
    fun fresh() {
        AccountProcess.end()
        AddressBook.clear()
    }

    /**
     * Pads n to four digits after the fixed prefix, so 12 becomes 0012; each test uses its own
     * numbers.
     */
    private fun number(n: Int) = "+38591300%04d".format(n)
    /**
     * The account id for a signed-in number; !! throws if no account has that number.
     */
    private fun account(number: String) = synchronized(StubServer.lock) { Accounts.byPhone(number)!!.id }
    /**
     * The accounts currently in a call's media room, as a set so that order does not matter.
     */
    private fun members(call: String) = synchronized(StubServer.lock) { Media.members(call).toSet() }
    /**
     * One account's state in a call's participant JSON; single throws if the account appears zero
     * times or more than once.
     */
    private fun state(call: JSONObject, account: String) = (0 until call.getJSONArray("participants").length())
        .map { call.getJSONArray("participants").getJSONObject(it) }.single { it.getString("account_id") == account }.getString("state")

    /**
     * Checks the screen dump for the label wrapped in square brackets.
     */
    private fun shows(button: String) = "[$button]" in phone.screen()

    /**
     * Polls up to 100 times, 0.1 s apart. On timeout it fails with the current screen dump.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(100) { if (check()) return; phone.wait(0.1) }
        error("$what did not happen; screen:\n${phone.screen()}")
    }

    /** Lets Kontakti read the address book and find who has an account; back to Razgovor. */
    private fun discover() {
        // Taps in UI order: Kontakti, grant contacts, answer the prompt, Svi, then the consent
        // text. Discovery is done once a Nazovi button shows.
        phone.tap("Kontakti")
        phone.grant("READ_CONTACTS")
        phone.answerPermissions()
        phone.tap("Svi")
        phone.tap("Dopusti čitanje kontakata i pošalji odabrani broj radi provjere.")
        until("discovery") { shows("Nazovi") }
    }

    /** Picks the [index]th discovered contact in Kontakti and starts the call from the lobby. */
    private fun callFromLobby(index: Int = 0) {
        // Nazovi only selects the contact, which the lobby confirms as not yet sent; Započni
        // razgovor places the call.
        phone.tap("Nazovi", index)
        phone.await("Odabran — poziv nije poslan")
        phone.tap("Započni razgovor")
    }

    /** [peer] calls [me] (and [others]); the phone answers from the lobby and [peer] joins the media. */
    private fun answer(peer: Peer, me: String, vararg others: String): String {
        // The microphone is granted first. The peer then dials me plus any others, and the
        // returned call id is kept.
        phone.grant("RECORD_AUDIO")
        val call = peer.command("dial", targets = listOf(me, *others)).getString("id")
        phone.await("Odgovori")
        phone.tap("Odgovori")
        peer.joinMedia(call)
        // Returns only once two accounts are in the room and the preparation notice has gone.
        until("media with two") { members(call).size == 2 && !phone.has("Priprema razgovora") }
        return call
    }

    @Test
    fun callFromTheLobbyRingsPreparesAndConnectsBothInTheRoom() {
        val ana = Peer(number(2)).signIn()
        AddressBook.add("Ana Anić", ana.phone)
        phone.signInAccount(number(1))
        discover()
        phone.grant("RECORD_AUDIO")
        callFromLobby()
        phone.await("Ana Anić · Čekamo odgovor")
        // Ringback is checked through the tones that the shadow ToneGenerator recorded.
        until("ringback") { ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE } }
        // The callee accepts through the stub server, and the caller shows preparation until the
        // peer joins media.
        ana.command("accept")
        phone.await("Priprema razgovora…")
        ana.joinMedia()
        until("both in the room") { members(ana.currentCall()!!.getString("id")) == setOf(account(number(1)), ana.account) }
        until("prepared") { !phone.has("Priprema razgovora") }
        assertEquals("active", ana.currentCall()!!.getString("status"))
        assertTrue(phone.has("Sudionika: 2") && phone.has("Ana Anić · Spreman"))
        // Once connected, notification 1201 carries Povezano as its text.
        val shown = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).getNotification(1201)
        assertEquals("Povezano", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun microphoneAndSpeakerChangeTheCall() {
        val ana = Peer(number(12)).signIn()
        phone.signInAccount(number(11))
        val call = answer(ana, account(number(11)))
        phone.tap("Mikrofon uključen")
        phone.await("Mikrofon isključen")
        // The mute is checked at the stub media server as well as on screen.
        assertEquals(true, synchronized(StubServer.lock) { Media.muted(call, account(number(11))) })
        phone.tap("Zvučnik isključen")
        until("speaker") { shows("Zvučnik uključen") }
        // The deprecated isSpeakerphoneOn is read because the test asserts that the speaker toggle
        // sets it.
        @Suppress("DEPRECATION")
        assertTrue(phone.app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
    }

    @Test
    fun aThirdIsInvitedAndJoins() {
        val ana = Peer(number(22)).signIn()
        val marko = Peer(number(23)).signIn()
        AddressBook.add("Marko Marić", marko.phone)
        phone.signInAccount(number(21))
        discover()
        phone.tap("Razgovor")
        val call = answer(ana, account(number(21)))
        phone.tap("Dodaj sudionika")
        phone.await("Marko Marić")
        phone.tap("Dodaj")
        phone.await("Marko Marić · Čekamo odgovor")
        // marko accepts and joins media himself; three must then be in the room, and marko's
        // server state must be joined.
        marko.command("accept", call)
        marko.joinMedia(call)
        until("three in the room") { members(call).size == 3 }
        phone.await("Sudionika: 3")
        assertEquals("joined", state(ana.currentCall()!!, marko.account))
    }

    @Test
    fun leavingEndsTheCallForTheLeaverAndEndingEndsItForAll() {
        val ana = Peer(number(32)).signIn()
        val marko = Peer(number(33)).signIn()
        phone.signInAccount(number(31))
        val me = account(number(31))
        val group = answer(ana, me, marko.account)
        marko.command("accept", group)
        marko.joinMedia(group)
        // Leaving affects only me: the call stays active, my state becomes left, and the room
        // keeps the other two.
        phone.tap("Izađi iz razgovora")
        phone.await("Novi razgovor")
        val left = ana.currentCall()!!
        assertEquals("active", left.getString("status"))
        assertEquals("left", state(left, me))
        until("left the room") { members(group) == setOf(ana.account, marko.account) }
        // marko also leaves, and a second passes before ana dials a new two-person call.
        marko.command("leave", group)
        phone.wait(1.0)
        val pair = answer(ana, me)
        // Ending for all sets the server status to ended and empties the room.
        phone.tap("Završi za sve")
        phone.await("Novi razgovor")
        assertEquals("ended", ana.currentCall()!!.getString("status"))
        until("room closed") { members(pair).isEmpty() }
    }

    @Test
    fun rejectedAndUnansweredCallsAreShownSo() {
        val ana = Peer(number(42)).signIn()
        AddressBook.add("Ana Anić", ana.phone)
        phone.signInAccount(number(41))
        discover()
        phone.grant("RECORD_AUDIO")
        callFromLobby()
        phone.await("Čekamo odgovor")
        // The rejection returns to the lobby and is listed under Obavijesti as Odbijen.
        ana.command("reject")
        phone.await("Novi razgovor")
        phone.tap("Obavijesti")
        phone.await("Odbijen")
        phone.back()
        phone.tap("Započni razgovor")
        phone.await("Čekamo odgovor")
        // Moves the clock one second past the ring limit; the unanswered call is then listed as
        // Bez odgovora.
        elapse(Calls.RING_SECONDS + 1)
        phone.await("Novi razgovor")
        phone.tap("Obavijesti")
        phone.await("Bez odgovora")
    }

    @Test
    fun callingWithoutMicrophonePermissionIsRefusedWithItsMessage() {
        val ana = Peer(number(52)).signIn()
        AddressBook.add("Ana Anić", ana.phone)
        phone.signInAccount(number(51))
        discover()
        // Even with the microphone denied, the lobby still selects the contact; the refusal comes
        // only when the call is started.
        phone.deny("RECORD_AUDIO")
        phone.tap("Nazovi")
        phone.await("Odabran — poziv nije poslan")
        // A tap does nothing until the calls monitor is online, and the notice stands only until the
        // next sync of the call state (at most 2 s), so it is read right after each tap.
        val refusal = "Za poziv dopustite mikrofon i obavijesti te otvorite aplikaciju."
        // Up to 30 taps on the first clickable node with that text, each followed by up to five
        // 0.1 s checks, stopping at the first tap that shows the refusal.
        for (i in 0 until 30) {
            compose.onAllNodes(hasText("Započni razgovor") and hasClickAction())[0].performClick()
            if ((0 until 5).any { phone.wait(0.1); phone.has(refusal) }) break
        }
        phone.await(refusal, 1)
        // No call was created on the server.
        assertNull(ana.currentCall())
    }

    @Test
    fun creditsShowABalanceAndATopUpRaisesIt() {
        phone.signInAccount(number(61))
        // A new account starts at 10.00; a top-up of 100 shows 110.00 and a test balance of
        // 100.00.
        phone.tap("Krediti: 10.00")
        phone.await("Moji krediti")
        phone.tap("100")
        phone.tap("Dodaj krediti")
        phone.await("110.00")
        assertTrue(phone.has("Testni saldo: 100.00"))
    }

    @Test
    fun runningOutOfCreditsPausesPublicationAndPlaysTheAlert() {
        val ana = Peer(number(72)).signIn()
        phone.signInAccount(number(71))
        val call = answer(ana, account(number(71)))
        phone.await("Mikrofon uključen")
        // Two minutes of speech use the day's 10 credits at 5 a minute.
        elapse(121)
        // Exhaustion is shown, and the microphone turns off both on screen and at the stub media
        // server.
        phone.await("Krediti su potrošeni.")
        phone.await("Mikrofon isključen")
        assertEquals(true, synchronized(StubServer.lock) { Media.muted(call, account(number(71))) })
        // The alert goes to the speech output and plays to its end (a failure logs pcm_failed instead).
        until("the alert") { ShadowLog.getLogsForTag("HxCreditAlert").any { it.msg == "event=pcm_completed" } }
        // Preparation does not come back after the pause.
        assertFalse(phone.has("Priprema razgovora"))
    }
}
