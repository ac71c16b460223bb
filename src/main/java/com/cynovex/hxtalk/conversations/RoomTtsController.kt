/*
 * Decides which received room text messages are spoken aloud, queues them and drives a
 * SpeechOutput, publishing progress through a state flow. Callers feed it settings, call status,
 * room context and server clock synchronizations; context changes forget the clock, so
 * synchronized_ must follow before anything becomes eligible. Each incoming message is
 * deduplicated, checked for freshness against an estimated server time, then queued. next() speaks
 * one item at a time, and SpeechOutput events arriving through event() advance or abort the queue.
 * Any failure sets a sticky fault, which only a real change of settings clears.
 */
package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.demo.ParticipationMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RoomTtsController(
    private val user: String,
    private val output: SpeechOutput,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val voiceBinding: (String, SenderVoice) -> String? = { _, _ -> null },
    private val allowDuringVoiceCall: Boolean = false
) : TextRoomSpeech {
    // One pending utterance; voice is the sender's bound voice or the selected one, and
    // missingBinding records that the fallback was used.
    private data class Item(
        val text: String,
        val queuedAt: Long,
        val voice: String?,
        val missingBinding: Boolean
    )

    private val mutable = MutableStateFlow(RoomTtsState())
    val state: StateFlow<RoomTtsState> = mutable.asStateFlow()

    private var enabled = false
    private var mode = ParticipationMode.HEARING
    private var language = "hr-HR"
    private var voice: String? = null
    private var voiceCall = false
    private var room: String? = null
    private var visible = false
    private var online = false
    private var member = false
    private var serverClock: Long? = null
    private var clockObservedAt = 0L
    // Messages sent at or before this server time are never spoken; Long.MAX_VALUE blocks
    // everything until the next synchronization.
    private var eligibleAfter = Long.MAX_VALUE
    private var initialized = false
    private var available = false
    private var started = false
    private var closed = false
    private var fault = false
    private var selectionStatus = "TTS se priprema…"
    private var current: String? = null
    private var previewing = false
    private var deadline: Job? = null
    private var serial = 0L
    // Remembered (room, author, id) keys, kept even for messages that were rejected, so a
    // redelivery is never spoken.
    private val seen = mutableSetOf<Triple<String, String, String>>()
    private val queue = ArrayDeque<Item>()

    fun settings(on: Boolean, participation: ParticipationMode, locale: String, selectedVoice: String?) {
        if (closed) return
        // Repeating identical settings is a no-op, so the queue and the fault survive redundant
        // calls.
        if (enabled == on && mode == participation && language == locale && voice == selectedVoice) return
        enabled = on
        mode = participation
        language = locale
        voice = selectedVoice
        fault = false
        clear() // changed policy never catches up with old messages
        // Without a known server clock this blocks all messages until synchronized_ is called.
        eligibleAfter = serverNow() ?: Long.MAX_VALUE
        if (on && !started) {
            started = true
            // Initialization happens only once; readiness arrives later as SpeechEvent.Ready
            // through event().
            output.initialize(::event)
        }
        if (initialized) selectVoice()
        status()
    }

    fun voiceCall(active: Boolean) {
        if (closed || voiceCall == active) return
        voiceCall = active
        clear()
        eligibleAfter = serverNow() ?: Long.MAX_VALUE
        status()
    }

    override fun context(room: TextRoom?, visible: Boolean, online: Boolean) {
        if (closed) return
        // Speaking requires an open room where this user is participating and connected.
        val nextMember = room?.open == true && room?.member(user)?.let { it.participating && it.connected } == true
        val nextId = room?.id
        // Any change of room, visibility, connectivity or membership drops the queue and forgets
        // the clock.
        if (this.room != nextId || this.visible != visible || this.online != online || this.member != nextMember) {
            clear()
            eligibleAfter = Long.MAX_VALUE
            serverClock = null
        }
        this.room = nextId
        this.visible = visible
        this.online = online
        this.member = nextMember
        status()
    }

    override fun synchronized_(serverTime: Long) {
        // A clock report is ignored unless the room is visible, online and joined, so an unrelated
        // room cannot unlock speech.
        if (closed || !visible || !online || !member || serverTime <= 0L) return
        serverClock = serverTime
        clockObservedAt = now()
        eligibleAfter = serverTime
        status()
    }

    // Projects the last server time forward by local elapsed time divided by 1000, e.g. clock 1000
    // observed 2500 units ago gives 1002; negative elapsed time counts as zero.
    private fun serverNow(): Long? = serverClock?.let { it + ((now() - clockObservedAt).coerceAtLeast(0L) / 1_000L) }

    override fun received(room: String, author: String, id: String, text: String, kind: String, expiresAt: Long) {
        receivedVoice(room, author, id, text, kind, expiresAt, SenderVoice.UNSPECIFIED)
    }

    override fun receivedVoice(
        room: String,
        author: String,
        id: String,
        text: String,
        kind: String,
        expiresAt: Long,
        voice: SenderVoice
    ) {
        if (closed) return
        val key = Triple(room, author, id)
        if (key in seen) return
        // The dedupe set is capped at 1000 keys; reaching the cap stops TTS with a fault rather
        // than growing or forgetting keys.
        if (seen.size >= 1_000) {
            fault = true
            clear()
            status()
            return
        }
        seen += key
        if (this.room != room || author == user || kind != "text" || !allowed() || !text.validText()) return
        // The send time is taken as 300 before expiry.
        val sentAt = expiresAt - 300L
        val current = serverNow() ?: return
        // With server now 1000 and eligibleAfter 980, expiresAt 1290 gives sentAt 990 and is
        // accepted; sentAt 975 is too old, and sentAt above 1005 is too far ahead.
        if (sentAt <= eligibleAfter || sentAt > current + 5L || expiresAt <= current) return
        // At most five messages in total, counting the one being spoken; the overflow is shown
        // only as text.
        if (queue.size + (if (this.current == null) 0 else 1) >= 5) {
            mutable.value = mutable.value.copy(
                status = "TTS red je pun. Poruka ostaje vidljiva kao tekst."
            )
            return
        }
        // A sender voice is honoured only if voiceBinding maps it for the current language;
        // otherwise the selected voice is used and the fallback is flagged.
        val mapped = voice.takeIf { it != SenderVoice.UNSPECIFIED }?.let { voiceBinding(language, it) }
        queue.addLast(Item(
            text, now(), mapped ?: this.voice,
            missingBinding = voice != SenderVoice.UNSPECIFIED && mapped == null
        ))
        next()
    }

    private fun allowed(): Boolean = enabled && mode == ParticipationMode.HEARING && initialized &&
        available && visible && online && member && serverClock != null &&
        (!voiceCall || allowDuringVoiceCall) && !fault

    private fun selectVoice() {
        // Configuration errors are treated as an unavailable voice, so a failing engine cannot
        // throw out of the controller.
        val selection = try { output.configure(language, voice) } catch (_: RuntimeException) {
            TtsSelection(false, "TTS glas nije dostupan. Tekst ostaje vidljiv.")
        }
        available = selection.available
        selectionStatus = selection.status
        mutable.value = mutable.value.copy(voices = selection.voices)
    }

    fun preview(voiceId: String) {
        // Only voices from the last reported voice list can be previewed, and never during a voice
        // call.
        if (closed || !enabled || !initialized || !visible || voiceCall ||
            mutable.value.voices.none { it.id == voiceId }) return
        clear()
        val selection = try {
            output.configure(language, voiceId)
        } catch (_: RuntimeException) {
            return
        }
        // If the previewed voice is unavailable, selectVoice reconfigures the selected voice.
        if (!selection.available) {
            selectionStatus = selection.status
            selectVoice()
            status()
            return
        }
        val id = "hx-preview-${++serial}"
        // previewing makes clear() and the Finished event reconfigure the selected voice
        // afterwards.
        previewing = true
        current = id
        val accepted = try { output.speak(voicePreviewText(language), id) } catch (_: RuntimeException) { false }
        if (!accepted) {
            clear()
            status()
            return
        }
        mutable.value = mutable.value.copy(status = "Preslušavanje glasa. ${selection.status}", speaking = true)
        // A preview that never finishes is cut off after 15 seconds without setting a fault.
        deadline = scope.launch {
            delay(15_000L)
            if (current == id) {
                clear(); status()
            }
        }
    }

    private fun event(event: SpeechEvent) {
        if (closed) return
        when (event) {
            SpeechEvent.Ready -> {
                initialized = true
                selectVoice()
                status()
            }
            SpeechEvent.Unavailable -> {
                initialized = false
                available = false
                clear()
                selectionStatus = "TTS sustav nije dostupan. Provjerite instalirane glasovne podatke."
                status()
            }
            SpeechEvent.Interrupted -> {
                fault = true
                clear()
                status()
            }
            is SpeechEvent.Finished -> {
                // Finished events for an older utterance id are ignored, so a stale callback
                // cannot advance the queue.
                if (event.id != current) return
                deadline?.cancel()
                deadline = null
                current = null
                if (previewing) {
                    previewing = false
                    selectVoice()
                }
                if (event.failed) {
                    fault = true
                    clear(); status()
                } else next()
            }
        }
    }

    private fun next() {
        // Only one utterance is active at a time; later items wait for the Finished event.
        if (current != null || !allowed()) return
        // Items that waited more than 15 seconds are dropped from the head.
        while (queue.isNotEmpty() && now() - queue.first().queuedAt > 15_000L) queue.removeFirst()
        val item = queue.removeFirstOrNull() ?: return status()
        val selection = try { output.configure(language, item.voice) } catch (_: RuntimeException) {
            TtsSelection(false, "Glas nije dostupan.")
        }
        // The unusable item is already removed; after restoring the selected voice, the next item
        // is tried, and this stops once the queue is empty or allowed() fails.
        if (!selection.available) {
            selectVoice()
            return next()
        }
        selectionStatus = (if (item.missingBinding)
            "Traženi glas nije pridružen; koristi se zamjenski glas. " else "") + selection.status
        val id = "hx-tts-${++serial}"
        current = id
        val accepted = try { output.speak(item.text, id) } catch (_: RuntimeException) { false }
        if (!accepted) {
            fault = true; clear(); status(); return
        }
        mutable.value = mutable.value.copy(status = "Izgovaram primljenu poruku. $selectionStatus", speaking = true)
        // An utterance with no Finished event within 45 seconds is treated as a fault.
        deadline = scope.launch {
            delay(45_000L)
            if (current == id) { fault = true; clear(); status() }
        }
    }

    fun stop() {
        if (closed) return
        // Stopping is sticky: fault stays set until settings change.
        fault = true
        clear(); status()
    }

    private fun clear() {
        queue.clear()
        current = null
        deadline?.cancel()
        deadline = null
        // Stop errors are swallowed so clearing always completes.
        try { output.stop() } catch (_: RuntimeException) {}
        if (previewing) {
            previewing = false
            if (!closed && initialized) selectVoice()
        }
        mutable.value = mutable.value.copy(speaking = false)
    }

    private fun status() {
        // The first matching condition wins, so configuration problems outrank a fault, and a
        // fault outranks room or clock waits.
        val text = when {
            !enabled -> "Automatski TTS je isključen."
            mode != ParticipationMode.HEARING -> "Ne čujem: poruke se prikazuju bez automatskog izgovora."
            voiceCall && !allowDuringVoiceCall -> "TTS je pauziran tijekom glasovnog poziva radi zaštite zvuka i mikrofona."
            fault -> "TTS je zaustavljen. Za nastavak isključite pa uključite TTS; tekst ostaje vidljiv."
            !visible -> "TTS je pauziran dok razvojni panel nije otvoren."
            !member || !online -> "TTS čeka aktivnu tekstualnu sobu i vezu."
            serverClock == null -> "TTS čeka potvrdu svježine poruka iz sobe."
            !initialized -> selectionStatus
            !available -> selectionStatus
            else -> "$selectionStatus Izgovaraju se samo nove primljene tipkane poruke."
        }
        mutable.value = mutable.value.copy(status = text)
    }

    fun close() {
        // After closing, every public entry point returns immediately, and repeated close calls do
        // nothing.
        if (closed) return
        closed = true
        clear()
        seen.clear()
        try { output.close() } catch (_: RuntimeException) {}
    }
}
