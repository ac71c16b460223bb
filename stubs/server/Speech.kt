/* Speech part of the stub server (stand-in for the account server's call speech, under
 * /auth/v1/calls/{call}/speech on the account origins): the speech settings (GET config), typed text
 * read aloud (GET tts/{author}/{message}: Debian's espeak-ng speaks it in the message's language and
 * voice, resampled to 24 kHz PCM16 and sent as application/vnd.hxtalk.pcm-v1 packets), and speech to
 * text (WSS stt/{segment}: a pcm settings frame, binary PCM16LE, finish). The recogniser is a plain
 * stand-in: its transcript says how long and how loud the voiced audio was, in the segment's
 * language, and reaches every member through the text part. See StubServer.kt, CallText.kt. */
package stub.server

import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString
import org.json.JSONObject

object Speech : Area {
    const val SILENCE_MS = 800
    const val MAX_SECONDS = 20
    /** A 10 ms window counts as voiced at this RMS (of full scale). */
    const val VOICED_RMS = 0.02
    private val WORDS = mapOf("hr" to "Govor", "en" to "Speech", "de" to "Sprache", "es" to "Habla", "pt" to "Fala",
        "zh" to "语音", "ja" to "音声", "ko" to "음성", "it" to "Parlato")
    private val ESPEAK = mapOf("zh" to "cmn")
    private val VARIANTS = mapOf("Adrian" to "m1", "Trevor" to "m3", "Cooper" to "m7", "Yana" to "f1", "Annika" to "f2", "Kayla" to "f4")

    /** The PCM read aloud for each message (by call, author and id), made once. */
    private val spoken = mutableMapOf<Triple<String, String, String>, ByteArray>()
    private val segments = mutableSetOf<String>()
    /** The last transcript of each speaker in each call (their segment_sequence, which never repeats). */
    private val sequences = mutableMapOf<Pair<String, String>, Long>()

    override fun reset() { spoken.clear(); segments.clear(); sequences.clear() }

    /** What the server reads aloud for this message (24 kHz PCM16LE mono). */
    fun audio(call: String, author: String, id: String): ByteArray? = spoken[Triple(call, author, id)]

    /** Only joined members of an active call speak and hear; a call still connecting is retried (409). */
    private fun joined(req: Req, id: String, session: Session = Accounts.session(req)): Calls.Member {
        val (call, me) = CallText.member(req, id, session)
        if (call.status != "active" || me.state != "joined") refuse(409, "media_not_joined")
        return me
    }

    override fun handle(req: Req): MockResponse? {
        req.match("GET", "/auth/v1/calls/{}/speech/config")?.let { (id) ->
            joined(req, id)
            return json(JSONObject().put("version", 1).put("message_mode", 1).put("prebuffer_ms", 400).put("vad_start_ms", 60)
                .put("max_utterance_seconds", MAX_SECONDS).put("silence_ms", SILENCE_MS).put("vad_rms", 0.01))
        }
        req.match("GET", "/auth/v1/calls/{}/speech/tts/{}/{}")?.let { (id, author, message) ->
            val me = joined(req, id)
            val held = CallText.message(id, author, message, me.account.id)?.takeIf { it.language != null } ?: refuse(404, "unknown_message")
            val pcm = spoken.getOrPut(Triple(id, author, message)) {
                synthesize(held.text, held.language!!, held.speaker ?: if (held.voice == "male") "Adrian" else "Yana") ?: refuse(503, "tts_unavailable")
            }
            val body = Buffer()
            val chunks = (pcm.indices step 4096).map { pcm.copyOfRange(it, minOf(pcm.size, it + 4096)) } + ByteArray(0)
            chunks.forEachIndexed { index, chunk -> body.writeInt(index).writeInt(chunk.size).write(chunk) }
            return MockResponse().setHeader("Content-Type", "application/vnd.hxtalk.pcm-v1").setHeader("X-HX-Sample-Rate", "24000").setBody(body)
        }
        req.match("GET", "/auth/v1/calls/{}/speech/stt/{}")?.let { (id, segment) ->
            val session = Accounts.session(req)
            joined(req, id, session)
            if (!Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(segment) || !segments.add(segment)) refuse(409, "segment")
            return recognise(id, segment, session.account.id)
        }
        return null
    }

    /** espeak-ng's speech for the text (22.05 kHz), linearly resampled to 24 kHz; null without espeak-ng. */
    private fun synthesize(text: String, language: String, voice: String): ByteArray? = runCatching {
        val process = ProcessBuilder("espeak-ng", "-v", "${ESPEAK[language] ?: language}+${VARIANTS.getValue(voice)}", "--stdout")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.use { it.write(text.toByteArray()) }
        val wav = process.inputStream.use { it.readBytes() }
        check(process.waitFor() == 0 && wav.size > 44)
        val source = Buffer().write(wav, 44, (wav.size - 44) and 1.inv())
        val samples = ShortArray((source.size / 2).toInt()) { source.readShortLe() }
        val out = Buffer()
        for (i in 0 until (samples.size.toLong() * 24_000 / 22_050).toInt()) {
            val at = i * 22_050.0 / 24_000
            val j = at.toInt()
            val next = samples.getOrElse(j + 1) { samples[j] }
            out.writeShortLe((samples[j] + (next - samples[j]) * (at - j)).toInt())
        }
        out.readByteArray()
    }.getOrNull()

    /** One utterance: its settings, its PCM, then finish; the transcript goes to the call's members. */
    private fun recognise(call: String, segment: String, author: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var rate = 0
        var language = ""
        val pcm = ByteArrayOutputStream()

        fun reject(socket: WebSocket, reason: String) { socket.close(4400, reason) }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(StubServer.lock) {
            val frame = runCatching { JSONObject(text) }.getOrNull()
            when {
                frame == null -> reject(webSocket, "bad_frame")
                rate == 0 -> {
                    val value = frame.opt("sequence") as? Number
                    if (frame.keySet() != setOf("type", "sample_rate", "sequence", "language") || frame.opt("type") != "pcm" ||
                        frame.opt("sample_rate") !in setOf(16_000, 24_000, 48_000) || (frame.opt("language") as? String) !in CallText.LANGUAGES ||
                        value !is Int && value !is Long || value.toLong() <= 0
                    ) return@synchronized reject(webSocket, "bad_settings")
                    rate = frame.getInt("sample_rate"); language = frame.getString("language")
                }
                frame.keySet() == setOf("type") && frame.opt("type") == "finish" -> {
                    transcript(pcm.toByteArray())?.let {
                        val sequence = (sequences[call to author] ?: 0L) + 1
                        sequences[call to author] = sequence
                        CallText.transcript(call, author, segment, sequence, it)
                    }
                    webSocket.close(1000, "done")
                }
                else -> reject(webSocket, "bad_frame")
            }
            Unit
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = synchronized(StubServer.lock) {
            // Audio comes after the settings, in even frames of at most 9600 bytes, up to the longest utterance.
            if (rate == 0 || bytes.size !in 2..9600 || bytes.size % 2 != 0 || pcm.size() + bytes.size > rate * 2L * (MAX_SECONDS + 2)) reject(webSocket, "bad_audio")
            else bytes.write(pcm)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        /** "Govor 1,2 s · 21 %": the voiced time (10 ms windows at or above VOICED_RMS) and its RMS level; null for silence. */
        private fun transcript(audio: ByteArray): String? {
            val window = rate / 100 * 2
            var voiced = 0
            var energy = 0.0
            for (start in 0..audio.size - window step window) {
                val sum = (start until start + window step 2).sumOf { i ->
                    val sample = ((audio[i + 1].toInt() shl 8) or (audio[i].toInt() and 0xff)).toShort() / 32768.0
                    sample * sample
                }
                if (sqrt(sum / (window / 2)) >= VOICED_RMS) { voiced++; energy += sum }
            }
            if (voiced == 0) return null
            return String.format(Locale.forLanguageTag(language), "%s %.1f s · %d %%", WORDS.getValue(language), voiced / 100.0,
                Math.round(sqrt(energy / (voiced * window / 2)) * 100))
        }
    })
}
