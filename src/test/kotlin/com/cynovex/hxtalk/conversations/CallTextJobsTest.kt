/*
 * Runs a call between the app and a peer through the host harness, then checks the call's text
 * room from both sides. It looks at the frames the peer's connection receives, the text on the
 * app's screen and how sends behave offline. call signs the peer in on number n+1 and the app on
 * number n, has the peer answer, and keeps the returned PeerText so hangUp can close its
 * connection and end the call. Each test uses its own number range, so accounts never share a
 * number across tests.
 */
package com.cynovex.hxtalk.conversations

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cynovex.hxtalk.account.AccountProcess
import host.Peer
import host.PeerText
import host.Phone
import host.answerFrom
import host.command
import host.signInAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Accounts
import stub.server.StubServer

/** The call's text room as two users meet it in a call: typing, messages with receipts, refusals, retries. */
@RunWith(RobolectricTestRunner::class)
class CallTextJobsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    @get:Rule(order = 0) val phone = Phone(compose)
    /**
     * Set by call and used by hangUp.
     */
    private var ana: PeerText? = null

    @Before
    fun fresh() {
        AccountProcess.end()
    }

    @After
    fun hangUp() {
        // runCatching keeps a failed end command from hiding the test's own result, and the
        // account process still ends afterwards.
        ana?.run { close(); runCatching { peer.command("end", call) } }
        AccountProcess.end()
    }

    /**
     * n = 101 gives +385917000101.
     */
    private fun number(n: Int) = "+38591700%04d".format(n)
    private fun account(number: String) = synchronized(StubServer.lock) { Accounts.byPhone(number)!!.id }

    private fun until(what: String, check: () -> Boolean) {
        // Up to 100 polls 0.1 s apart, about 10 s.
        repeat(100) { if (check()) return; phone.wait(0.1) }
        error("$what did not happen; screen:\n${phone.screen()}")
    }

    private fun call(n: Int): PeerText {
        val peer = Peer(number(n + 1)).signIn()
        phone.signInAccount(number(n))
        return phone.answerFrom(peer, number(n)).also { ana = it }
    }

    /**
     * Turns a frame's items array into a list of its objects.
     */
    private fun JSONObject.items() = getJSONArray("items").let { list -> (0 until list.length()).map(list::getJSONObject) }

    @Test
    fun typingShowsOnTheOtherSide() {
        val ana = call(101)
        val me = account(number(101))
        phone.type("Poruka", "Bok")
        // The peer's connection must get an activity frame that lists this account with a typing
        // item.
        until("Ana sees me typing") { ana.seen("activity") { frame -> frame.items().any { it.getString("author") == me && it.getString("kind") == "typing" } } != null }
        phone.type("Poruka", "")
        ana.typing(true)
        phone.tap("Prikaži kontrole")
        phone.await("Tipka")
        assertTrue(phone.has("Ana") && !phone.has("Ja — "))
    }

    @Test
    fun aSentMessageShowsOnBothSidesWithItsReceipt() {
        val ana = call(111)
        phone.type("Poruka", "Bok Ana")
        phone.tap("Šalji")
        until("Ana gets it") { ana.seen("message") { it.getString("text") == "Bok Ana" } != null }
        phone.await("Primljeno u aplikacijama primatelja — nije potvrda čitanja")
        val receipt = ana.send("Kako si?")
        // The peer's new message is pending for its one recipient, the app, until the app
        // acknowledges it.
        assertEquals("pending", receipt.getJSONArray("recipients").getJSONObject(0).getString("status"))
        phone.await("Kako si?")
        until("Ana's receipt") {
            // The app's acknowledgement reaches the peer as a receipts frame carrying the message
            // id and a delivered status.
            ana.seen("receipts") { frame -> frame.items().any { it.getString("id") == receipt.getString("id") && it.toString().contains("\"delivered\"") } } != null
        }
    }

    @Test
    fun anEmptyMessageIsRefused() {
        val ana = call(121)
        phone.type("Poruka", "   ")
        // Whitespace-only text disables the send button; the tap must send nothing, checked after
        // a 1 s wait.
        assertTrue("[Šalji] (disabled)" in phone.screen())
        phone.tap("Šalji")
        phone.wait(1.0)
        assertNull(ana.seen("message"))
    }

    @Test
    fun aMessageSentWithoutNetworkWaitsAndGoesOnceOnline() {
        val ana = call(131)
        phone.online(false)
        phone.type("Poruka", "Jesi li tu?")
        phone.tap("Šalji")
        phone.await("Čeka vezu — nije potvrđena dostava")
        assertNull(ana.seen("message"))
        phone.online(true)
        // Allows up to 15 s for the queued send to go out once the phone is back online.
        phone.await("Primljeno u aplikacijama primatelja — nije potvrda čitanja", 15)
        // Exactly one copy arrives, so the queued message is not sent twice.
        assertEquals(1, ana.frames.count { it.getString("type") == "message" && it.getString("text") == "Jesi li tu?" })
    }
}
