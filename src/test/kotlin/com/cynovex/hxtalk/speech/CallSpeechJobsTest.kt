/*
 * Runs the app under Robolectric against the stub server, with a second signed-in account, Ana,
 * acting as a Peer on the other end of a call. Tests sign the phone in, connect it to Ana through
 * answerFrom in a given mode, then check what the phone shows, what Ana receives and what the
 * phone plays. AccountProcess.end() runs before and after every test so no account process
 * outlives it, and teardown also tries to end Ana's call.
 */
package com.cynovex.hxtalk.speech

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cynovex.hxtalk.account.AccountProcess
import host.Peer
import host.PeerText
import host.Phone
import host.answerFrom
import host.command
import host.signInAccount
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import stub.device.Microphone
import stub.server.Accounts
import stub.server.Speech
import stub.server.StubServer

/** Call speech: typed text read aloud, my speech as a transcript on both sides, the speech language and voice. */
@RunWith(RobolectricTestRunner::class)
class CallSpeechJobsTest {
    /**
     * Kept as a field as well as a rule so the same compose rule is handed to Phone, whose rule
     * wraps it.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    @get:Rule(order = 0) val phone = Phone(compose)
    private var ana: PeerText? = null

    @Before
    fun fresh() {
        AccountProcess.end()
    }

    @After
    fun hangUp() {
        // Ending may fail when the call is already over, so that error is ignored.
        ana?.run { close(); runCatching { peer.command("end", call) } }
        AccountProcess.end()
    }

    /**
     * Numbers are padded to four digits, so number(201) is +385917000201; Ana always takes the
     * next number up.
     */
    private fun number(n: Int) = "+38591700%04d".format(n)
    private fun account(number: String) = synchronized(StubServer.lock) { Accounts.byPhone(number)!!.id }

    private fun until(what: String, check: () -> Boolean) {
        // Polls up to 150 times with 0.1 s of phone time between checks, about 15 s, then fails
        // with the screen dump.
        repeat(150) { if (check()) return; phone.wait(0.1) }
        error("$what did not happen; screen:\n${phone.screen()}")
    }

    private fun call(n: Int, mode: String = "HEARING", signIn: Boolean = true): PeerText {
        val peer = Peer(number(n + 1)).signIn()
        if (signIn) phone.signInAccount(number(n))
        return phone.answerFrom(peer, number(n), mode).also { ana = it }
    }

    /** Speaks 1.2 s into the phone; the transcript line shows on the phone and reaches Ana. */
    private fun speakAndSee(ana: PeerText, me: String, text: String) {
        Microphone.speak(1.2)
        phone.await(text, 15)
        assertTrue(phone.has("Govor — Ja"))
        until("Ana gets the transcript") { ana.seen("transcript") { it.getString("author") == me && it.getString("text") == text } != null }
    }

    private fun language(name: String) {
        phone.tap("Postavke")
        phone.tap("Jezik")
        phone.tap(name)
    }

    @Test
    fun aMessageFromTheOtherSideIsReadAloud() {
        val ana = call(201, mode = "TEXT")
        val heard = ByteArrayOutputStream()
        // The listener runs off the test thread, so heard is guarded by its own monitor on both
        // sides.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(heard) { heard.write(data) } }
        val receipt = ana.say("Dobar dan, kako ste?", "hr", "Trevor")
        phone.await("Dobar dan, kako ste?")
        val pcm = { synchronized(StubServer.lock) { Speech.audio(ana.call, ana.peer.account, receipt.getString("id")) } }
        // Waits until the server holds the PCM for Ana's message and the phone has played at least
        // that many bytes; the played bytes may run longer, so only their first PCM-sized part is
        // compared.
        until("read aloud") { pcm() != null && synchronized(heard) { heard.size() } >= pcm()!!.size }
        assertArrayEquals(pcm(), synchronized(heard) { heard.toByteArray() }.copyOf(pcm()!!.size))
    }

    @Test
    fun mySpeechBecomesATranscriptOnBothSides() {
        val ana = call(211)
        // The profile's language is the phone's (English) until one is chosen.
        speakAndSee(ana, account(number(211)), "Speech 1.2 s · 21 %")
    }

    @Test
    fun speechThatCantReachTheServerPausesTranscriptionUntilItRecovers() {
        val ana = call(241)
        phone.online(false)
        Microphone.speak(1.2)
        phone.await("Transkripcija je privremeno zaustavljena; glasovni poziv nastavlja raditi", 15)
        phone.online(true)
        phone.await("Govor i čitanje poruka su spremni", 15)
        speakAndSee(ana, account(number(241)), "Speech 1.2 s · 21 %")
    }

    @Test
    fun changingTheSpeechLanguageChangesWhatIsSent() {
        val ana = call(221)
        language("Hrvatski")
        phone.tap("Razgovor")
        // The Croatian transcript uses its own word and a decimal comma, unlike the English 1.2 of
        // the default case.
        speakAndSee(ana, account(number(221)), "Govor 1,2 s · 21 %")
    }

    @Test
    fun theProfilesLanguageAndVoiceApplyAfterARestart() {
        phone.signInAccount(number(231))
        language("Deutsch")
        phone.tap("Muški")
        // Ending the account process and launching again checks that the profile kept the German
        // language and the Muški voice; Ana then sees male as the sender's voice on a typed
        // message.
        AccountProcess.end()
        phone.launch()
        phone.tap("Prijava HX Talk računom")
        phone.await("Postavke")
        val ana = call(231, signIn = false)
        speakAndSee(ana, account(number(231)), "Sprache 1,2 s · 21 %")
        phone.type("Poruka", "Hallo")
        phone.tap("Šalji")
        until("Ana gets it") { ana.seen("message") { it.getString("text") == "Hallo" && it.optString("sender_voice") == "male" } != null }
    }
}
