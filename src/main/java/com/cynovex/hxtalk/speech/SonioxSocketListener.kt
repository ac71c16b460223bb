/*
 * Handles WebSocket callbacks for one upload. It sends the stream configuration on open,
 * interprets small JSON control messages tagged with the upload id, and reports failures and
 * closes through SonioxCallSpeech.fail. The sending side waits on the ready and done deferreds
 * completed here, and renewed signals an access renewal in message mode. Callbacks check the
 * binding, version and capture epoch first; a stale open is cancelled and a stale message is
 * ignored.
 */
package com.cynovex.hxtalk.speech

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * A control longer than 512 characters, a different id, an unknown type, a reauthenticated control
 * outside message mode, or a failed startSending is a permanent CONTROL failure and cancels the
 * socket. stt_empty and stt_done complete the upload under the speech monitor, so a later close or
 * failure finds done already complete and reports nothing. In onFailure, 401 and 403 become a
 * permanent AUTHORIZATION fault, while 408, 409, 429, 500, 502, 503 and 504 request an admission
 * retry. Retry-After seconds from 0 to 86400 become the cooldown, so 30 gives 30000 ms. Close
 * codes 1008, 4401 and 4403 are permanent, and 1013 requests an admission retry.
 */
internal class SonioxSocketListener(private val speech: SonioxCallSpeech, private val target: SpeechBinding, private val version: Int, private val captureVersion: Int, private val upload: SonioxCallSpeech.Upload, private val rate: Int, private val ready: CompletableDeferred<Unit>, private val renewed: Channel<Unit>, private val done: CompletableDeferred<Unit>, private val phase: AtomicReference<SpeechStage>) : WebSocketListener() { override fun onOpen(webSocket: WebSocket, response: Response) { if (!speech.allowed(target, version) || speech.captureEpoch != captureVersion || !speech.microphone) { webSocket.cancel(); return }; val configuration = if (upload.messages) JSONObject().put("type", "pcm").put("mode", "messages").put("sample_rate", rate).put("language", upload.language).toString() else speechPcmConfiguration(rate = rate, sequence = upload.sequence, language = upload.language).toString(); webSocket.send(configuration); speech.diagnostics.record(SpeechStage.CONNECT, code = response.code, segment = upload.id) }; override fun onMessage(webSocket: WebSocket, text: String) { if (!speech.allowed(target, version) || speech.captureEpoch != captureVersion) return; runCatching { require(text.length <= 512); val control = JSONObject(text); require(control.getString("id") == upload.id); when (control.getString("type")) { "reauthenticated" -> { check(upload.messages); renewed.trySend(Unit) }; "ready" -> { check(upload.pcm.startSending()); speech.diagnostics.record(SpeechStage.READY, segment = upload.id); if (upload.pcm.droppedBytes > 0L) { speech.diagnostics.record(SpeechStage.STARTUP_TRIMMED, segment = upload.id, queuedBytes = upload.pcm.queuedBytes, pcmBytes = upload.pcm.droppedBytes) }; ready.complete(Unit) }; "stt_empty", "stt_done" -> synchronized(speech) { if (!upload.completed) speech.diagnostics.record(SpeechStage.REMOTE_COMPLETE, segment = upload.id); upload.completed = true; upload.pcm.finish(); done.complete(Unit) }; else -> error("Invalid speech control") } }.onFailure { val failure = SpeechStreamFailure(SpeechFault.CONTROL); speech.fail(target, version, failure.fault, captureVersion, phase.get(), segment = upload.id, permanent = true); ready.completeExceptionally(failure); done.completeExceptionally(failure); webSocket.cancel() } }; override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) { if (done.isCompleted) return; val status = response?.code; val fault = if (status == 401 || status == 403) SpeechFault.AUTHORIZATION else speechNetworkFault(throwable); val failure = SpeechStreamFailure(fault, status); val transient = status in setOf(408, 409, 429, 500, 502, 503, 504); val cooldown = response?.header("Retry-After")?.toLongOrNull()?.takeIf { it in 0L..86_400L }?.times(1_000L) ?: 0L; speech.fail(target, version, fault, captureVersion, phase.get(), status, upload.id, fault == SpeechFault.AUTHORIZATION, transient, cooldown); ready.completeExceptionally(failure); done.completeExceptionally(failure) }; private fun ended(code: Int) { if (!done.isCompleted) { val failure = SpeechStreamFailure(SpeechFault.TRANSPORT, code); speech.fail(target, version, failure.fault, captureVersion, phase.get(), code, segment = upload.id, permanent = code == 1008 || code == 4401 || code == 4403, admissionRetry = code == 1013); ready.completeExceptionally(failure); done.completeExceptionally(failure) } }; override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { ended(code); webSocket.close(code, null) }; override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(code) }
