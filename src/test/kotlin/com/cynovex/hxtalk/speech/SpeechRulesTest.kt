/*
 * Checks, away from any server, the pieces call speech is built from: SpeechInbox choosing which
 * typed messages to read aloud, SpeechActivity taking typing and speaking hints,
 * AuthTranscriptTimeline ordering and revising transcript segments, consumeSpeechAudio and
 * AndroidSpeechAudio turning packets into played PCM, and the retry rules for speech setup. Each
 * test builds JSON frames or byte streams by hand, feeds one valid case, then a list of inputs
 * that each break one rule, and asserts every one is refused. The fixed call has me and ana joined
 * and marko left, which several cases rely on.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountParticipant
import com.cynovex.hxtalk.account.AuthCaptionContext
import com.cynovex.hxtalk.account.AuthCaptionDelivery
import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthIoKind
import com.cynovex.hxtalk.account.AuthNetworkDiagnostic
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthRequestKind
import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.account.AuthTranscriptTimeline
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules call speech rests on: frames and sequences it takes, the PCM it plays, and when it tries again. */
@RunWith(RobolectricTestRunner::class)
class SpeechRulesTest {
    private val me = "00000000-0000-4000-8000-000000000001"
    private val ana = "00000000-0000-4000-8000-000000000002"
    private val marko = "00000000-0000-4000-8000-000000000003"
    private val room = "00000000-0000-4000-8000-0000000000c1"
    private val caption = AuthCaptionContext(room, me, "session")
    private val call = AccountCall(room, me, "active", listOf(
        AccountParticipant(me, "joined", "HEARING"), AccountParticipant(ana, "joined", "TEXT"), AccountParticipant(marko, "left", "TEXT")))

    private fun id(n: Int) = "00000000-0000-4000-8000-%012d".format(n)

    @Test
    fun typedSpeechIsReadOnlyOnceInTheServersOrderFromOtherMembers() {
        val inbox = SpeechInbox().apply { bind(room) }
        val binding = SpeechBinding(caption, setOf(me, ana))
        fun frame(author: String, n: Int, sequence: Any) = JSONObject().put("type", "message").put("kind", "text").put("room", room)
            .put("author", author).put("id", id(n)).put("sequence", sequence)
        // The first frame is taken with its sequence 2; the same id again, a new id whose sequence
        // is not above 2, and a sequence sent as the string 4 are all dropped.
        assertEquals(SpokenMessage(ana, id(1), 2), inbox.accept(frame(ana, 1, 2), binding, true))
        assertNull(inbox.accept(frame(ana, 1, 3), binding, true))
        assertNull(inbox.accept(frame(ana, 2, 2), binding, true))
        assertNull(inbox.accept(frame(ana, 3, "4"), binding, true))
        // My own frame, marko who is outside the binding, a frame with the last argument false and
        // one for another room are dropped too, yet a new id with sequence 9 is still read.
        assertNull(inbox.accept(frame(me, 4, 5), binding, true))
        assertNull(inbox.accept(frame(marko, 5, 6), binding, true))
        assertNull(inbox.accept(frame(ana, 6, 7), binding, false))
        assertNull(inbox.accept(frame(ana, 7, 8).put("room", marko), binding, true))
        assertNotNull(inbox.accept(frame(ana, 8, 9), binding, true))
    }

    @Test
    fun activityIsTakenOnlyForTheLinkedRoomWithinItsLimits() {
        // The activity's own ticker (expiry, resending) doesn't run here.
        val activity = SpeechActivity(CoroutineScope(Job().apply { cancel() }))
        val sent = mutableListOf<String>()
        // The send callback records each outgoing frame and reports it as sent.
        activity.connected(Any(), room) { sent += it; true }
        fun frame(vararg items: Pair<String, String>, ttl: Int = 5_000, at: String = room) = JSONObject().put("type", "activity").put("room", at)
            .put("ttl_ms", ttl).put("items", JSONArray(items.map { (author, kind) -> JSONObject().put("author", author).put("kind", kind) }))
        // Marko has left the call, so his speaking item is dropped while the frame as a whole is
        // taken.
        assertTrue(activity.receive(frame(ana to "typing", marko to "speaking"), call))
        assertEquals(listOf(SpeechActivityItem(ana, "typing")), activity.state.value)
        // Each of these is refused whole: a repeated author and kind, a ttl of 10_000 where 5_000
        // passes, an unknown kind, an author not in the call, another room, and nine items.
        listOf(
            frame(ana to "typing", ana to "typing"),
            frame(ana to "typing", ttl = 10_000),
            frame(ana to "waving"),
            frame("00000000-0000-4000-8000-000000000009" to "typing"),
            frame(ana to "typing", at = marko),
            frame(*Array(9) { ana to "typing" }),
        ).forEach { assertFalse(it.toString(), activity.receive(it, call)) }
        // An ended call takes no activity at all.
        assertFalse(activity.receive(frame(ana to "typing"), call.copy(status = "ended")))
        activity.typing(true)
        activity.visible(false)
        // Hiding the activity sends typing false once, and typing again while hidden sends
        // nothing, so exactly two frames go out.
        activity.typing(true)
        assertEquals(listOf("""{"type":"typing","active":true}""", """{"type":"typing","active":false}"""), sent)
    }

    @Test
    fun transcriptsAreCheckedRevisedInOrderAndNeverReuseASequence() {
        val timeline = AuthTranscriptTimeline(now = { 0L })
        timeline.bind(caption)
        fun frame(author: String, n: Int, sequence: Any, revision: Any, final: Boolean, text: String = "Govor $n") = JSONObject()
            .put("type", "transcript").put("kind", "transcript").put("call_id", room).put("room", room).put("id", id(n))
            .put("author", author).put("segment_sequence", sequence).put("revision", revision).put("final", final).put("text", text)
        fun text() = timeline.state.value.map { it.text }
        // Final revision 2 replaces the partial revision 1 of the same segment, leaving one line.
        assertTrue(timeline.receive(frame(ana, 1, 1, 1, false, "Do"), call, me) is AuthCaptionDelivery.Accepted)
        assertTrue(timeline.receive(frame(ana, 1, 1, 2, true, "Dobar dan"), call, me) is AuthCaptionDelivery.Accepted)
        assertEquals(listOf("Dobar dan"), text())
        // An older revision is answered with the caption held; a final one changes no more.
        assertEquals("Dobar dan", (timeline.receive(frame(ana, 1, 1, 1, false, "Do"), call, me) as AuthCaptionDelivery.Accepted).value.text)
        // Each breaks one rule: a revision after the final one, a new id reusing segment sequence
        // 1, a sequence as a string, revision 129, blank text, a sender_voice field, another room,
        // a non-final segment from marko who left, and an unknown author.
        listOf(
            frame(ana, 1, 1, 3, true, "Dobro"),
            frame(ana, 2, 1, 1, true),
            frame(ana, 3, "2", 1, true),
            frame(ana, 3, 2, 129, true),
            frame(ana, 3, 2, 1, true, " "),
            frame(ana, 3, 2, 1, true).put("sender_voice", "male"),
            frame(ana, 3, 2, 1, true).put("room", marko),
            frame(marko, 3, 2, 1, false),
            frame("00000000-0000-4000-8000-000000000009", 3, 2, 1, true),
        ).forEach { assertEquals(it.toString(), AuthCaptionDelivery.Invalid, timeline.receive(it, call, me)) }
        // Someone who left may still finish what they said.
        assertTrue(timeline.receive(frame(marko, 4, 1, 1, true), call, me) is AuthCaptionDelivery.Accepted)
        // Marko's final segment is taken with sequence 1 even though ana's segment already used
        // it, and it is added after hers.
        assertEquals(listOf("Dobar dan", "Govor 4"), text())
    }

    /**
     * A fake SpeechOutput that keeps the written bytes and whether complete and close were called.
     */
    private class Output : SpeechOutput {
        val written = ByteArrayOutputStream()
        var completed = false
        var closed = false
        override fun write(bytes: ByteArray, size: Int) = written.write(bytes, 0, size)
        override fun complete() { completed = true }
        override fun stop() = Unit
        override fun close() { closed = true }
    }

    /**
     * Builds a packet stream as DataOutputStream writes it: each packet is a big-endian int index,
     * an int byte length and that many PCM bytes, and a zero-length packet marks the end.
     */
    private fun packets(vararg packets: Pair<Int, ByteArray>) = ByteArrayInputStream(ByteArrayOutputStream().also { out ->
        DataOutputStream(out).apply { packets.forEach { (index, pcm) -> writeInt(index); writeInt(pcm.size); write(pcm) } }
    }.toByteArray())

    @Test
    fun spokenAudioPlaysOnlyWhenItsPacketsArriveInOrderAndEnd() {
        val metrics = SpeechMetrics { 0L }
        val good = Output()
        // 4_096 plus 20 bytes, then the empty end packet: all 4_116 bytes are written, and the
        // output is completed, then closed.
        consumeSpeechAudio(packets(0 to ByteArray(4_096) { 1 }, 1 to ByteArray(20) { 2 }, 2 to ByteArray(0)), good, { true }, metrics)
        assertEquals(4_116, good.written.size())
        assertTrue(good.completed && good.closed)
        // Each stream breaks one rule: index 1 skipped, an odd length of 3, a 4_098-byte packet
        // where 4_096 passes, an end with no audio before it, and no end packet.
        listOf(
            packets(0 to ByteArray(4), 2 to ByteArray(4), 3 to ByteArray(0)),
            packets(0 to ByteArray(3), 1 to ByteArray(0)),
            packets(0 to ByteArray(4_098), 1 to ByteArray(0)),
            packets(0 to ByteArray(0)),
            packets(0 to ByteArray(4)),
        ).forEach { input ->
            val output = Output()
            assertThrows(Exception::class.java) { consumeSpeechAudio(input, output, { true }, metrics) }
            // On failure the output is closed but never completed.
            assertTrue(!output.completed && output.closed)
        }
        val stopped = Output()
        // When the keep-going check returns false, consumption throws before a single byte is
        // written.
        assertThrows(Exception::class.java) { consumeSpeechAudio(packets(0 to ByteArray(4), 1 to ByteArray(0)), stopped, { false }, metrics) }
        assertEquals(0, stopped.written.size())
    }

    /**
     * A fake audio device: once play() has been called, queued bytes count as played frames of two
     * bytes each.
     */
    private class Device(override val playbackRate: Int) : SpeechAudioDevice {
        val queued = ByteArrayOutputStream()
        var playing = false
        var stopped = false
        override fun play() { playing = true }
        override fun write(bytes: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { queued.write(bytes, offset, size) }
        override val playedFrames: Long get() = if (playing) queued.size() / 2L else 0L
        override val underruns = 0
        override val capacityBytes = 4_800
        override fun stop() { stopped = true }
    }

    @Test
    fun theSpeakerMustPlayAt24kHzAndAShortClipIsPaddedToStart() {
        val device = Device(24_000)
        AndroidSpeechAudio(createDevice = { device }, now = { 0L }, report = { _, _ -> }).apply {
            // 1_000 bytes alone do not start playback; complete() pads the queue to 4_800 bytes,
            // the fake's capacityBytes, and starts it, and close() stops the device.
            write(ByteArray(1_000) { 7 }, 1_000)
            assertFalse(device.playing)
            complete()
            close()
        }
        assertEquals(4_800, device.queued.size())
        assertTrue(device.playing && device.stopped)
        // A device reporting a rate of 0 is refused with IllegalStateException and then stopped;
        // an odd byte count of 3 is refused with IllegalArgumentException.
        val slow = Device(0)
        val audio = AndroidSpeechAudio(createDevice = { slow }, report = { _, _ -> })
        assertEquals("Invalid PCM output format", assertThrows(IllegalStateException::class.java) { audio.write(ByteArray(2), 2) }.message)
        assertTrue(slow.stopped)
        assertThrows(IllegalArgumentException::class.java) { AndroidSpeechAudio(createDevice = { device }).write(ByteArray(3), 3) }
    }

    @Test
    fun speechSetupIsRetriedOnlyForPassingFailuresAndWithinItsBudget() {
        fun network(io: AuthIoKind) = AuthFailure(AuthProblem.NETWORK, AuthNetworkDiagnostic(AuthRequestKind.OTHER_AUTH, io, 0))
        // A 409 with 3 becomes a retryable CONFIGURATION fault waiting 3_000 ms; a 403 is a
        // non-retryable AUTHORIZATION fault with no wait, and a 404 is not retried.
        assertEquals(SpeechSetupFailure(SpeechFault.CONFIGURATION, 409, true, 3_000), speechSetupFailure(AuthStatus(409, 3)))
        assertEquals(SpeechSetupFailure(SpeechFault.AUTHORIZATION, 403, false, 0), speechSetupFailure(AuthStatus(403)))
        assertFalse(speechSetupFailure(AuthStatus(404)).retryable)
        // Network failures are retried on CONNECT but not on TLS, and a SESSION problem is not
        // retried.
        assertTrue(speechSetupFailure(network(AuthIoKind.CONNECT)).retryable)
        assertFalse(speechSetupFailure(network(AuthIoKind.TLS)).retryable)
        assertFalse(speechSetupFailure(AuthFailure(AuthProblem.SESSION)).retryable)
        var now = 0L
        val recovery = SpeechRecovery({ now })
        // Recovery waits 2 s, then 5 s, and then gives up with null; 60 s later it starts again at
        // 2 s.
        assertEquals(listOf(2_000L, 5_000L, null), List(3) { recovery.next() })
        now = 60_000
        assertEquals(2_000L, recovery.next())
        val admission = SpeechAdmissionRecovery({ now })
        // Admission waits 5 s, then 10 s, then the 20_000 passed in; 61_000 passed in gives null,
        // and after another 170 s a plain next() gives null too.
        assertEquals(listOf(5_000L, 10_000L, 20_000L), listOf(admission.next(), admission.next(), admission.next(20_000)))
        assertNull(admission.next(61_000))
        now += 170_000
        assertNull(admission.next())
    }
}
