package com.cynovex.hxtalk.history

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cynovex.hxtalk.account.AccountProcess
import host.Peer
import host.Phone
import host.command
import host.line
import host.notifications
import host.push
import host.readMessages
import host.receiveMessages
import host.sendMessage
import host.tapNotification
import host.signInAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Accounts
import stub.server.Messages
import stub.server.StubServer

/** Direct messages and history as a user does them, with a second account on the other phone. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    @get:Rule(order = 0) val phone = Phone(compose)

    @Before @After
    fun endProcess() = AccountProcess.end()

    private fun account(number: String) = synchronized(StubServer.lock) { Accounts.byPhone(number)!!.id }

    /** The server's messages from [sender], as the other phone would find them. */
    private fun sent(sender: String) = synchronized(StubServer.lock) { Messages.messages.filter { it.sender.id == sender }.map { it.text to it.status } }

    /** Signs the app in as a new account that lets the app notify; the home shell shows. */
    private fun signIn(number: String) {
        phone.grant("POST_NOTIFICATIONS")
        phone.signInAccount(number)
    }

    /** The other phone's account, named Bob. */
    private fun bob(number: String) = Peer(number).signIn().also { it.request("PUT", "/me/profile", JSONObject().put("display_name", "Bob")) }

    /** Bob writes first; his message comes in and the app opens his thread. */
    private fun conversation(me: String, other: String): Peer {
        signIn(me)
        val bob = bob(other)
        bob.sendMessage(account(me), "Bok, ovdje Bob")
        phone.push()
        until("[Razgovori 1]")
        phone.tap("Razgovori")
        phone.tap("Bob")
        until("[Pošalji poruku]")
        return bob
    }

    private fun write(text: String) {
        phone.tap("Pošalji poruku")
        phone.type("Poruka", text)
        phone.tap("Pošalji")
    }

    /** The call feed's finished runs (each brings the server's notices into the history). */
    private fun feeds() = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("hx-incoming-feed").get()
        .filter { it.state == WorkInfo.State.SUCCEEDED }.map { it.id }

    /** Waits (at most 10 s) until the screen shows [line] (buttons as [label], a badge after its label). */
    private fun until(line: String) {
        repeat(50) { if (line in phone.screen()) return; phone.wait(0.2) }
        error("no \"$line\"; screen:\n${phone.screen()}")
    }

    /** Waits (at most 12 s of the phone's time) until the screen shows a message state. */
    private fun shows(state: String) {
        repeat(24) {
            if (compose.onAllNodes(hasContentDescription(state)).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()) return
            phone.wait(0.5)
        }
        error("no \"$state\"; screen:\n${phone.screen()}")
    }

    @Test
    fun aMessageShowsSentThenDeliveredThenReadAsTheOtherAccountReadsIt() {
        val bob = conversation("+385916001001", "+385916001002")
        write("Bok Bobe")
        shows("Poslano")
        val message = bob.receiveMessages().single()
        assertEquals("Bok Bobe", message.getString("text"))
        shows("Isporučeno")
        bob.readMessages(listOf(message.getString("id")))
        shows("Pročitano")
    }

    @Test
    fun aMessageArrivesThroughTheInboxWithANotificationThatOpensItsThread() {
        val me = "+385916001011"
        signIn(me)
        // The first message of each new thread: its notification opens that thread, every time.
        val bobs = (2..6).map { bob("+38591600101$it") }
        bobs.forEachIndexed { i, bob ->
            phone.tap("Postavke")
            bob.sendMessage(account(me), "Jesi li doma? $i")
            phone.push()
            assertTrue(phone.notifications().any { "Bob · Jesi li doma? $i" in it.line() })
            phone.tapNotification("Jesi li doma? $i")
            until("[Pošalji poruku]")
            assertTrue(phone.has("Jesi li doma? $i"))
        }
        // Fetched and acked by the inbox worker, then read on screen: its receipt reaches the server.
        repeat(50) { if (sent(bobs.last().account).single().second == "READ") return; phone.wait(0.2) }
        error("no read receipt: ${sent(bobs.last().account)}")
    }

    @Test
    fun sectionsCountUnreadCallsAndMessagesUntilOpened() {
        val me = "+385916001021"
        signIn(me)
        val bob = bob("+385916001022")
        bob.command("dial", targets = listOf(account(me)))
        bob.command("end")
        bob.sendMessage(account(me), "Zvao sam te")
        phone.push()
        until("[Obavijesti 1]")
        until("[Razgovori 1]")
        phone.tap("Obavijesti")
        phone.await("Propušten")
        phone.tap("Natrag")
        phone.tap("Razgovori")
        phone.await("Zvao sam te")
        phone.tap("Natrag")
        assertTrue(phone.screen().let { "[Obavijesti]\n" in it && "[Razgovori]\n" in it })
    }

    @Test
    fun deletedConversationAndSectionStayDeletedAfterARelaunch() {
        val me = "+385916001031"
        signIn(me)
        val bob = bob("+385916001032")
        bob.command("dial", targets = listOf(account(me)))
        bob.command("end")
        bob.sendMessage(account(me), "Obriši me")
        phone.push()
        until("[Razgovori 1]")
        phone.tap("Razgovori")
        phone.tap("Bob")
        phone.tap("Obriši razgovor")
        phone.tap("Obriši razgovor", 1)
        phone.await("Nema spremljenih razgovora.")
        phone.tap("Natrag")
        phone.tap("Obavijesti")
        phone.await("Propušten")
        phone.tap("Obriši sve")
        phone.tap("Obriši sve", 1)
        phone.await("Nema zabilježenih poziva.")
        // The app starts again: the call feed brings its notices again, and they stay deleted.
        val fed = feeds()
        AccountProcess.end()
        phone.launch()
        phone.tap("Prijava HX Talk računom")
        for (i in 0 until 50) { if (!fed.containsAll(feeds())) break; phone.wait(0.2) }
        assertFalse(fed.containsAll(feeds()))
        phone.tap("Obavijesti")
        phone.await("Nema zabilježenih poziva.")
        phone.tap("Natrag")
        phone.tap("Razgovori")
        phone.await("Nema spremljenih razgovora.")
    }

    @Test
    fun anEmptyMessageIsRefused() {
        val me = "+385916001041"
        conversation(me, "+385916001042")
        phone.tap("Pošalji poruku")
        phone.type("Poruka", "  \n ")
        assertTrue(phone.screen().contains("[Pošalji] (disabled)"))
        phone.tap("Pošalji")
        assertTrue(phone.has("Poruka: Bob"))
        assertTrue(sent(account(me)).isEmpty())
    }

    @Test
    fun offlineSendingQueuesAndIsSentAgainOnceOnline() {
        val me = "+385916001051"
        val bob = conversation(me, "+385916001052")
        phone.online(false)
        write("Stigla sam")
        phone.await("Pošalji ponovno")
        shows("Slanje nije uspjelo")
        assertTrue(sent(account(me)).isEmpty())
        phone.online(true)
        phone.tap("Pošalji ponovno")
        shows("Poslano")
        assertFalse(phone.has("Pošalji ponovno"))
        assertEquals(listOf("Stigla sam"), bob.receiveMessages().map { it.getString("text") })
    }
}
