/*
 * Walks test calling and its panels from the welcome screen on a Robolectric phone, while
 * StagingPeer plays the other test user through the stub server. Most tests first enrol the device
 * with an admin-issued activation code. connectCall then brings the other user online, grants
 * permissions, dials, accepts on the peer and joins media until the conversation screen shows.
 * Checks read server-side state (call status, media room members, Firebase tokens) under
 * StubServer.lock, and the peer is ended after each test.
 */
package com.cynovex.hxtalk.phase3

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cynovex.hxtalk.conversations.voicePreviewText
import host.Phone
import host.StagingPeer
import host.answerPermissions
import host.endStaging
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stub.server.Firebase
import stub.server.Media
import stub.server.StubServer
import java.util.concurrent.TimeUnit

/** Test calling (FAZA 3A) and its panels, from the welcome screen, with the other test user played through the server. */
@RunWith(RobolectricTestRunner::class)
class TestCallingJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Order 0 makes Phone the outer rule, around the compose rule.
     */
    @get:Rule(order = 0) val phone = Phone(compose)
    private val samsung = StagingPeer("samsung")

    /**
     * Runs after every test, whether it passed or failed, to end any peer state the test left
     * behind.
     */
    @After fun end() = endStaging(phone, samsung)

    /**
     * Enrols this device's test user with a fresh code and waits for the sign-in text and then the
     * server connection, in that order.
     */
    private fun enrol() {
        phone.launch()
        phone.tap("Testni razgovori")
        phone.type("Aktivacijski kod", StagingPeer.admin("activation?user=motorola").getString("code"))
        phone.tap("Aktiviraj uređaj")
        phone.await("Prijavljeni ste kao Motorola").await("Spojeni na server")
    }

    /** Motorola calls, Samsung answers through the API and joins the media room. */
    private fun connectCall() {
        // The peer must be activated and online before the phone shows the other user as
        // available.
        samsung.activate().online()
        // Granting before the tap lets the call start at once; the test at 494 covers granting
        // afterwards.
        phone.grant("RECORD_AUDIO", "POST_NOTIFICATIONS", "BLUETOOTH_CONNECT")
        phone.await("Drugi korisnik je dostupan").tap("Nazovi Samsung")
        phone.await("Pozivanje…")
        // The other phone's sync shows the new call (an earlier one still shows for 30 s after it ended).
        val ringing = generateSequence { samsung.call.also { phone.wait(0.2) } }.take(50).first { it?.getString("status") == "ringing" }!!
        samsung.command("accept", ringing.getString("id"))
        phone.await("Povezivanje razgovora…")
        // The phone reaches the conversation screen only after the peer joins media.
        samsung.joinMedia()
        phone.await("Razgovor u tijeku")
    }

    /**
     * Media membership is read under the server lock.
     */
    private fun members(room: String) = synchronized(StubServer.lock) { Media.members(room) }

    /**
     * Ending takes two taps, the second confirming; then the phone waits for the ended text.
     */
    private fun hangUp() {
        phone.tap("Završi")
        phone.tap("Prekini")
        phone.await("Poziv je završen")
    }

    @Test
    fun wrongActivationCodeIsRefusedAndTheRightOneEnrolsTheDevice() {
        phone.launch()
        phone.tap("Testni razgovori")
        phone.type("Aktivacijski kod", "krivi-kod-123")
        phone.tap("Aktiviraj uređaj")
        phone.await("Aktivacija nije uspjela.")
        assertTrue(phone.has("Jednokratna aktivacija"))
        phone.type("Aktivacijski kod", StagingPeer.admin("activation?user=motorola").getString("code"))
        phone.tap("Aktiviraj uređaj")
        phone.await("Prijavljeni ste kao Motorola").await("Drugi korisnik treba otvoriti HX Talk")
        assertFalse(phone.has("Jednokratna aktivacija"))
    }

    @Test
    fun callsTheOtherUserWhoAnswersAndMediaConnectsThenEnds() {
        enrol()
        connectCall()
        val call = samsung.call!!.getString("id")
        // The media room is named "hx-call-" followed by the call id, and it holds both users
        // while the call lasts.
        assertTrue(members("hx-call-$call").containsAll(listOf("motorola", "samsung")))
        hangUp()
        // Gives the server and the media room time to record the end.
        phone.wait(2.5)
        assertEquals("ended", samsung.call!!.getString("status"))
        assertFalse("motorola" in members("hx-call-$call"))
    }

    @Test
    fun aCallAskedForBeforeThePermissionsStartsOnceTheyAreGranted() {
        enrol()
        samsung.activate().online()
        // The call is asked for before any permission is granted.
        phone.await("Drugi korisnik je dostupan").tap("Nazovi Samsung")
        phone.grant("RECORD_AUDIO", "POST_NOTIFICATIONS", "BLUETOOTH_CONNECT")
        // Once the permission dialog is answered, the pending call goes ahead.
        phone.answerPermissions()
        phone.await("Pozivanje…")
        hangUp()
    }

    @Test
    fun rejectsAnIncomingCall() {
        enrol()
        samsung.activate().online()
        phone.await("Drugi korisnik je dostupan")
        samsung.command("dial")
        phone.await("Dolazni poziv").tap("Odbij")
        phone.await("Poziv je odbijen")
        // Ending from the peer's side reports that the call is already rejected.
        assertEquals("rejected", samsung.command("end").getString("status"))
    }

    @Test
    fun audioDiagnosticsArmMarkBadAudioAndExportJson() {
        enrol()
        // Diagnostics are armed before the call, for the next call only.
        phone.tap("Pripremi dijagnostiku sljedećeg poziva")
        phone.await("Spremno za sljedeći poziv.")
        connectCall()
        phone.await("Prikupljanje:")
        phone.tap("Označi loš zvuk")
        phone.wait(5.5) // samples are taken every five seconds; the mark goes into the next one
        hangUp()
        phone.await("Izvještaj spreman").tap("Spremi anonimni JSON")
        // The temp file stands in for the document the save dialog returns, and it is deleted when
        // the JVM exits.
        val file = File.createTempFile("hx-audio", ".json").apply { deleteOnExit() }
        StagingPeer.pickDocument(phone, file)
        phone.await("Izvještaj je spremljen.")
        val report = JSONObject(file.readText())
        assertEquals("motorola", report.getString("device_role"))
        val entries = report.getJSONArray("entries").let { list -> (0 until list.length()).map(list::getJSONObject) }
        // At least one sample entry must carry the bad-audio mark.
        assertTrue(entries.any { it.optString("type") == "sample" && !it.isNull("user_bad_audio_marker_utc") })
    }

    @Test
    fun pushPanelShowsTheChannelStateAndTheToken() {
        phone.launch()
        phone.tap("Testni razgovori")
        phone.tap("FCM test — FAZA 3B")
        // Notifications start off; enabling them goes through the grant and the dialog answer.
        phone.await("Obavijesti su isključene.").tap("Omogući obavijesti")
        phone.grant("POST_NOTIFICATIONS")
        phone.answerPermissions()
        phone.await("Obavijesti su dopuštene.")
        phone.tap("Dohvati FCM token")
        phone.await("FCM token je dohvaćen.").await("Token je spreman.")
        phone.tap("Kopiraj za Firebase test")
        phone.await("FCM token kopiran.")
        // The copied token is read back from the clipboard and must be one the stub Firebase
        // issued.
        val token = phone.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(token in synchronized(StubServer.lock) { Firebase.messagingTokens.values })
    }

    @Test
    fun textRoomWithTheOtherUserSendsAndReceivesAndPreviewsAVoice() {
        enrol()
        samsung.activate()
        phone.tap("Razvoj: tekstualne sobe")
        phone.tap("Otvori sobu")
        phone.await("samsung — pozvan/a")
        // The room becomes live once the peer accepts it.
        val room = samsung.acceptRoom()
        phone.await("samsung — prisutan/na u tekstu").await("Tekstualna veza uspostavljena")
        phone.type("Tekstualna poruka", "Dobar dan")
        phone.tap("Pošalji")
        // Skips the peer's frames until a message frame arrives, waiting up to 10 s for each
        // frame.
        val received = generateSequence { samsung.frames.poll(10, TimeUnit.SECONDS) }.first { it.getString("type") == "message" }
        assertEquals("Dobar dan" to "motorola", received.getString("text") to received.getString("author"))
        phone.await("samsung: primljeno u aplikaciji")
        samsung.say(room, "Pozdrav natrag")
        phone.await("Pozdrav natrag")
        phone.tap("Automatski lokalni izgovor novih poruka")
        // Installs a local voice for the hr-HR locale before the voice setup opens.
        StagingPeer.installVoice("hr-HR", "hr-hr-x-lokalni")
        phone.tap("Postavljanje lokalnih glasova")
        phone.tap("Preslušaj")
        // The preview must speak exactly the text voicePreviewText gives for that locale.
        assertEquals(voicePreviewText("hr-HR"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
