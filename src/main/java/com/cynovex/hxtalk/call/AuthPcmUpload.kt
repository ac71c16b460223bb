/*
 * Streams microphone PCM for the bound caption context to a transcription endpoint through
 * PcmSegmentTransport, whose SegmentSender posts each WAV segment with AuthHttps. Binding a call
 * with context() stops the transport, rebinds and restarts it only when uploading is allowed, then
 * registers with AuthPcmStore so captured audio reaches offer(). A transport status starting with
 * either checked prefix marks the bound call as failed and unregisters, keeping uploads off until
 * a different call is bound. close() unbinds and shuts the transport down.
 */
package com.cynovex.hxtalk.call

import android.os.SystemClock

import com.cynovex.hxtalk.account.AuthCaptionContext
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthSession

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Call

class AuthPcmUpload internal constructor(
    private val session: AuthSession,
    private val http: AuthHttps,
    private val scope: CoroutineScope,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    @Volatile private var binding: AuthCaptionContext? = null
    @Volatile private var failedCall: String? = null
    private val inFlight = AtomicReference<Call?>()

    private val _status = MutableStateFlow("Govor sudionika prikazuje se kao tekst")
    val status: StateFlow<String> = _status.asStateFlow()

    // Uploading stays off for a call whose transcription has already failed.
    private fun allowed(): Boolean = binding?.call?.let { it != failedCall } ?: false

    private val transport = PcmSegmentTransport(
        scope,
        object : SegmentSender {
            override suspend fun send(segment: WavSegment, allowed: () -> Boolean): Boolean {
                // A segment is dropped unless the binding captured here is still current and the
                // session's account and session still match it, so audio is never posted under
                // another user or call.
                val expected = binding ?: return false
                val current = session.callIdentity()
                if (!allowed() || binding != expected || current.account != expected.user
                    || current.session != expected.session) return false
                // The abort predicate re-checks the binding during the transfer, and inFlight
                // holds the live Call so cancel() can abort it.
                return http.sendWav(expected.call, segment, current.access, { allowed() && binding == expected }, inFlight)
            }

            override fun cancel() {
                inFlight.getAndSet(null)?.cancel()
            }
        },
        ::allowed,
        now,
        status = { message ->
        if (message.startsWith("Prijenos") || message.startsWith("Nepodržan")) {
            failedCall = binding?.call
            AuthPcmStore.set(this, false)
            _status.value = "Transkripcija nije dostupna; glasovni poziv nastavlja raditi"
        }
    })

    fun context(value: AuthCaptionContext?) {
        if (value == binding) return
        // Stopping before rebinding keeps segments buffered for the old call from being sent under
        // the new binding.
        transport.stop()
        AuthPcmStore.set(this, false)
        binding = value
        if (value == null) return
        // Rebinding the same failed call leaves uploads off; a different call clears the failure.
        if (failedCall != null && failedCall != value.call) failedCall = null
        if (allowed() && transport.start()) {
            AuthPcmStore.set(this, true)
            _status.value = "Transkripcija je uključena dok je mikrofon uključen"
        }
    }

    fun offer(data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int) {
        transport.offer(data, bits, rate, channels, frames)
    }

    fun close() {
        binding = null
        AuthPcmStore.set(this, false)
        transport.close()
    }
}
