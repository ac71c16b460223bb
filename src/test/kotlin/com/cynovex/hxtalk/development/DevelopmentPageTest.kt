/*
 * Exercises the development page against a stub media server. The phone joins rooms with a typed
 * URL and token, or with a staging ticket file, while extra participants join over WebSockets kept
 * in others. Membership and mute state are read from the stub's Media while holding
 * StubServer.lock. After each test the staging session is ended and every extra socket is closed
 * with code 1000. The last test checks the ticket, staging-request and connection-input validators
 * without any UI.
 */
package com.cynovex.hxtalk.development

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.cynovex.hxtalk.call.CallError
import com.cynovex.hxtalk.call.ConnectionInput
import com.cynovex.hxtalk.call.StagingRoomRequest
import com.cynovex.hxtalk.call.StagingTicket
import host.Phone
import host.StagingPeer
import host.answerPermissions
import host.endStaging
import java.io.File
import java.util.UUID
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Media
import stub.server.StubServer

/** The development page ("Razvoj"): joining a room with a server URL and token, or with a staging ticket. */
@RunWith(RobolectricTestRunner::class)
class DevelopmentPageTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 0) val phone = Phone(compose)
    /**
     * Sockets of the extra participants, kept so end() can close them after each test.
     */
    private val others = mutableListOf<WebSocket>()

    @After fun end() {
        endStaging(phone)
        others.forEach { it.close(1000, null) }
    }

    private fun open() {
        phone.launch()
        // Permissions are granted before the page opens, so a join goes ahead without a prompt;
        // aJoinAskedForBeforeThePermissionsGoesOnOnceTheyAreGranted covers the other order.
        phone.grant("RECORD_AUDIO", "POST_NOTIFICATIONS", "BLUETOOTH_CONNECT")
        phone.await("Razvoj").tap("Razvoj")
        phone.await("Nije povezano")
    }

    /** Another participant joins the room through the server. */
    private fun joins(room: String, identity: String) =
        StagingPeer.roomToken(room, identity).let { others += StagingPeer.joinRoom(it.getString("server_url"), it.getString("participant_token")) }

    /**
     * Reads the room's members while holding the stub server's lock.
     */
    private fun members(room: String) = synchronized(StubServer.lock) { Media.members(room) }

    @Test
    fun refusesAMissingOrNonWssUrlAndAMissingToken() {
        open()
        phone.type("Adresa servera", "")
        phone.tap("Pridruži se")
        phone.await("Adresa servera mora počinjati s wss://.")
        phone.type("Adresa servera", "https://livekit.app.example")
        phone.tap("Pridruži se")
        phone.await("Adresa servera mora počinjati s wss://.")
        phone.type("Adresa servera", "wss://livekit.app.example")
        phone.tap("Pridruži se")
        // A well-formed wss address with no token fails on the token instead, and the page stays
        // disconnected.
        phone.await("Token nije ispravan.")
        assertTrue(phone.has("Nije povezano"))
    }

    @Test
    fun joinsWithUrlAndTokenCountsParticipantsControlsAudioAndLeaves() {
        // A random suffix gives each run its own room, so the participant count starts from this
        // phone alone.
        val room = "hx-dev-" + UUID.randomUUID().toString().take(8)
        open()
        phone.type("Pristupni token", StagingPeer.roomToken(room, "test-phone-1").getString("participant_token"))
        phone.tap("Pridruži se")
        phone.await("Povezivanje…")
        joins(room, "test-phone-2")
        // This phone plus the first extra peer makes two participants.
        phone.await("Povezano").await("Soba: $room").await("Sudionici: 2")
        joins(room, "test-phone-3")
        phone.await("Sudionici: 3")
        // The first toggleable node is taken as the microphone switch. Clicking it turns the
        // microphone on, and the server then records this identity as not muted.
        compose.onAllNodes(isToggleable())[0].performClick()
        phone.await("Mikrofon uključen")
        assertEquals(false, synchronized(StubServer.lock) { Media.muted(room, "test-phone-1") })
        phone.tap("Zvučnik")
        phone.await("Zvučnik · Odabrano")
        // Leaving asks for confirmation first. The phone stays a member until the second match of
        // the leave label, the confirm button, is tapped.
        phone.tap("Izađi")
        phone.await("Završiti razgovor?")
        assertTrue("test-phone-1" in members(room))
        phone.tap("Izađi", 1)
        phone.await("Nije povezano")
        assertFalse("test-phone-1" in members(room))
    }

    @Test
    fun aJoinAskedForBeforeThePermissionsGoesOnOnceTheyAreGranted() {
        phone.launch()
        phone.await("Razvoj").tap("Razvoj")
        // The join is asked for before permissions are granted. Once they are granted and the
        // prompt is answered, connecting starts without tapping join again.
        phone.type("Pristupni token", StagingPeer.roomToken("hx-dev-permissions", "test-phone-1").getString("participant_token"))
        phone.tap("Pridruži se")
        phone.grant("RECORD_AUDIO", "POST_NOTIFICATIONS", "BLUETOOTH_CONNECT")
        phone.answerPermissions()
        phone.await("Povezivanje…")
    }

    @Test
    fun stagingTicketIsLoadedOnceAndAnExpiredOneRefused() {
        open()
        val ticket = File(phone.app.filesDir, "staging-room.json")
        // A ticket written with age 200 is refused as expired, and its file is deleted anyway.
        StagingPeer.writeTicket(phone, age = 200)
        phone.tap("Učitaj testnu kartu")
        phone.await("Testna karta je istekla.")
        assertFalse(ticket.exists())
        // A valid ticket for this phone is accepted and its file deleted too, so it can be loaded
        // only once. The fixed test room then shows both participants.
        StagingPeer.writeTicket(phone, "test-phone-1")
        phone.tap("Učitaj testnu kartu")
        phone.await("Testna karta je spremna.")
        assertFalse(ticket.exists())
        joins("hx-first-audio-test", "test-phone-2")
        phone.await("Povezano").await("Soba: hx-first-audio-test").await("Sudionici: 2")
    }

    @Test
    fun testCallWithAnAdministratorCredentialJoinsTheTestRoom() {
        open()
        joins("hx-first-audio-test", "test-phone-2")
        // An administrator credential typed into the token field lets the test-call button join
        // the fixed test room.
        phone.type("Pristupni token", StagingPeer.admin("staging-credential?identity=test-phone-1").getString("credential"))
        phone.tap("Testni razgovor")
        phone.await("Povezano").await("Soba: hx-first-audio-test")
        assertTrue("test-phone-1" in members("hx-first-audio-test"))
    }

    @Test
    fun ticketsAndAccessRequestsPassOnlyTheirStrictForms() {
        val token = "aaaaaaaa.bbbbbbbb.cccccccc"
        // Builds a ticket and checks it at now = 1000. The defaults are issued 990 and expires
        // 1050.
        fun ticket(issued: Long = 990, expires: Long = 1050, server: String = "wss://media.example", identity: String = "test-phone-2", value: String = token) =
            StagingTicket(server, "hx-first-audio-test", identity, value, issued, expires).isValid(1000)
        // The passing cases sit on the edges. Issued may be up to 30 after now (1030). Expiry must
        // be at least 6 after now (1006). The lifetime may be at most 120 (886 to 1006, 1030 to
        // 1150).
        assertTrue(ticket() && ticket(issued = 886, expires = 1006) && ticket(issued = 1030, expires = 1150))
        // One step past each edge fails: issued 1031, expiry 1005, and a lifetime of 121.
        assertFalse(ticket(issued = 1031, expires = 1100) || ticket(expires = 1005) || ticket(issued = 1000, expires = 1121))
        // The server form, the identity and the token shape are checked too: an explicit port,
        // identity test-phone-3, a two-part token and single-character parts are all refused.
        assertFalse(ticket(server = "wss://media.example:443") || ticket(identity = "test-phone-3") || ticket(value = "aaaaaaaaaaaa.bbbbbbbbbbbb") || ticket(value = "a.b.c"))

        // 64 lowercase hexadecimal characters.
        val credential = "0123456789abcdef".repeat(4)
        // The accepted form is https with a bare host and at most a trailing slash, a room
        // starting with hx-, and a lowercase credential.
        assertTrue(StagingRoomRequest("https://api.app.example/", "hx-first-audio-test", credential).isValid)
        // Each entry breaks exactly one part of that form: plain http, a path, user info, a room
        // without the prefix, and an uppercase credential.
        listOf(
            StagingRoomRequest("http://api.app.example", "hx-first-audio-test", credential),
            StagingRoomRequest("https://api.app.example/v1", "hx-first-audio-test", credential),
            StagingRoomRequest("https://user@api.app.example", "hx-first-audio-test", credential),
            StagingRoomRequest("https://api.app.example", "first-audio-test", credential),
            StagingRoomRequest("https://api.app.example", "hx-first-audio-test", credential.uppercase()),
        ).forEach { assertFalse(it.isValid) }

        // Surrounding spaces are trimmed and an in-range port passes; any non-blank token is
        // enough.
        assertEquals(null, ConnectionInput.validate(" wss://media.example:7880 ", "t"))
        // Port 0, a port above 65535, user info, a query and plain ws all give INVALID_URL. The
        // URL is checked before the empty token is.
        listOf("wss://media.example:0", "wss://user@media.example", "wss://media.example?room=x", "ws://media.example", "wss://media.example:70000")
            .forEach { assertEquals(CallError.INVALID_URL, ConnectionInput.validate(it, "")) }
        // A blank token counts as missing.
        assertEquals(CallError.MISSING_TOKEN, ConnectionInput.validate("wss://media.example", " "))
    }
}
