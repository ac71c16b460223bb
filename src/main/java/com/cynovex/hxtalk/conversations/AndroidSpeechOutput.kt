package com.cynovex.hxtalk.conversations

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Speech output over the device's local TextToSpeech engine. Engine events are passed on the main
 * thread; a stop requested by the caller reports nothing.
 */
class AndroidSpeechOutput(context: Context) : SpeechOutput {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null

    override fun initialize(events: (SpeechEvent) -> Unit) {
        engine = TextToSpeech(context) { status ->
            main.post { events(if (status == TextToSpeech.SUCCESS) SpeechEvent.Ready else SpeechEvent.Unavailable) }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = Unit
                override fun onDone(utteranceId: String) { main.post { events(SpeechEvent.Finished(utteranceId)) } }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) { main.post { events(SpeechEvent.Finished(utteranceId, failed = true)) } }
                override fun onError(utteranceId: String, errorCode: Int) { main.post { events(SpeechEvent.Finished(utteranceId, failed = true)) } }
            })
        }
    }

    override fun configure(language: String, voice: String?): TtsSelection {
        val tts = engine ?: return TtsSelection(false, "TTS se priprema…")
        val locale = Locale.forLanguageTag(language)
        val supported = tts.setLanguage(locale)
        if (supported == TextToSpeech.LANG_MISSING_DATA || supported == TextToSpeech.LANG_NOT_SUPPORTED) {
            return TtsSelection(false, "Lokalni glas za ovaj jezik nije instaliran. Tekst ostaje vidljiv.")
        }
        // Only installed voices of the chosen language are offered.
        val installed = tts.voices.orEmpty()
            .filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired }
            .sortedBy { it.name }
        // A requested voice that is not installed falls back to the language's default voice.
        val chosen = installed.firstOrNull { it.name == voice }
        if (chosen != null) tts.voice = chosen
        val name = chosen?.name ?: tts.voice?.name ?: locale.displayName
        val fallback = if (voice != null && chosen == null) "Odabrani glas nije dostupan; koristi se zamjenski. " else ""
        return TtsSelection(true, "${fallback}Lokalni glas: $name.", installed.map { TtsVoice(it.name, it.name) })
    }

    override fun speak(text: String, id: String): Boolean =
        engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS

    override fun stop() {
        engine?.stop()
    }

    override fun close() {
        engine?.shutdown()
        engine = null
    }
}
