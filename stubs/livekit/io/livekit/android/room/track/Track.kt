// Stand-in for io.livekit.android.room.track (LiveKit Android SDK): Track, LocalAudioTrack,
// RemoteAudioTrack and TrackPublication. No media is carried: the local track reads the device
// microphone only to hand PCM to its sinks and to tell the room when its user speaks; a remote track
// keeps its volume.
package io.livekit.android.room.track

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import livekit.org.webrtc.AudioTrackSink

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
    enum class StreamState { ACTIVE, PAUSED }

    @Volatile
    var enabled = true

    /**
     * Never changed in this stub, unlike the SDK, which updates it as the server pauses or resumes
     * a remote stream.
     */
    @Volatile
    var streamState: StreamState? = StreamState.ACTIVE
}

/**
 * These flags are stored but capture never applies them, unlike the SDK, which passes them on as
 * WebRTC audio constraints.
 */
data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

class LocalAudioTrack internal constructor(
    name: String,
    val options: LocalAudioTrackOptions,
    private val silenced: () -> Boolean,
    private val speaking: (Boolean) -> Unit,
) : Track(name, Kind.AUDIO) {
    private val sinks = java.util.concurrent.CopyOnWriteArrayList<AudioTrackSink>()
    private var capture: Thread? = null

    fun addSink(sink: AudioTrackSink) {
        sinks += sink
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks -= sink
    }

    /** Reads 10 ms frames of 48 kHz mono PCM16 until stopped; a microphone that can't start gives none. */
    @SuppressLint("MissingPermission")
    @Synchronized
    internal fun startCapture() {
        if (capture != null) return
        capture = Thread({
            val frames = SAMPLE_RATE / 100
            val record = runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(frames * 8, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                ).also { it.startRecording() }
            }.getOrNull()
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                record?.release()
                return@Thread
            }
            val bytes = ByteArray(frames * 2)
            var next = SystemClock.elapsedRealtime()
            var lastVoice = 0L
            var speakingNow = false
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val read = record.read(bytes, 0, bytes.size)
                    if (read < bytes.size) {
                        Thread.sleep(10)
                        continue
                    }
                    if (silenced() || !enabled) bytes.fill(0)
                    val now = SystemClock.elapsedRealtime()
                    // A frame is voiced at an RMS above 2 % of full scale; speech ends 500 ms after
                    // the last voiced frame.
                    if (rms(bytes) > 0.02) lastVoice = now
                    val voiced = lastVoice != 0L && now - lastVoice < 500
                    if (voiced != speakingNow) {
                        speakingNow = voiced
                        speaking(voiced)
                    }
                    sinks.forEach {
                        it.onData(ByteBuffer.wrap(bytes.copyOf()).order(ByteOrder.LITTLE_ENDIAN), 16, SAMPLE_RATE, 1, frames, System.currentTimeMillis())
                    }
                    // The shadow or a buffered recorder can return at once; frames keep real time.
                    next += 10
                    val wait = next - SystemClock.elapsedRealtime()
                    if (wait > 0) Thread.sleep(wait) else if (wait < -200) next = SystemClock.elapsedRealtime()
                }
            } catch (_: InterruptedException) {
            } finally {
                runCatching { record.stop() }
                record.release()
                if (speakingNow) speaking(false)
            }
        }, "livekit-stub-microphone").apply { isDaemon = true; start() }
    }

    @Synchronized
    internal fun stopCapture() {
        capture?.interrupt()
        capture = null
    }

    private fun rms(pcm: ByteArray): Double {
        var sum = 0.0
        for (i in pcm.indices step 2) {
            val sample = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort() / 32768.0
            sum += sample * sample
        }
        return sqrt(sum / (pcm.size / 2))
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
    }
}

class RemoteAudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO) {
    @Volatile
    var volume = 1.0
        private set

    /**
     * Only stores the value because nothing is played here, unlike the SDK, which applies it to
     * the track's playback.
     */
    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

open class TrackPublication internal constructor(
    val sid: String,
    val source: Track.Source,
    val kind: Track.Kind,
    track: Track?,
) {
    @Volatile
    var track: Track? = track
        internal set

    @Volatile
    var muted = false
        internal set

    open val subscribed: Boolean get() = track != null
}
