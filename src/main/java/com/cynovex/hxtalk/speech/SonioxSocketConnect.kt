/*
 * Opens the WebSocket for one upload once the previous sender has finished. It checks the call
 * identity, records each step in phase and diagnostics, and returns only after the listener
 * reports the stream ready.
 */
package com.cynovex.hxtalk.speech

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

import okhttp3.WebSocket

/**
 * A stale context, a stopped capture or a muted microphone throws CancellationException. The same
 * happens when activeSocket is already taken, since it is claimed only when empty, and the new
 * socket is cancelled in that case. A mismatched identity throws an AUTHORIZATION failure. The
 * token and socket are written through the Ref holders, so the caller sees them even when
 * ready.await throws.
 */
internal suspend fun SonioxCallSpeech.connectSocket(previous: Job?, target: SpeechBinding, version: Int, captureVersion: Int, phase: AtomicReference<SpeechStage>, upload: SonioxCallSpeech.Upload, authenticated: Ref.ObjectRef<String?>, opened: Ref.ObjectRef<WebSocket?>, ready: CompletableDeferred<Unit>, rate: Int, renewed: Channel<Unit>, done: CompletableDeferred<Unit>): WebSocket { previous?.join(); if (!allowed(target, version) || captureEpoch != captureVersion || !microphone) throw CancellationException(); phase.set(SpeechStage.IDENTITY); diagnostics.record(SpeechStage.IDENTITY, segment = upload.id); val identity = session.callIdentity(); if (!identityMatches(identity, target)) { throw SpeechStreamFailure(SpeechFault.AUTHORIZATION) }; authenticated.element = identity.access; phase.set(SpeechStage.CONNECT); val fresh = socketFactory(identity.access, target.caption.call, upload.id, SonioxSocketListener(this, target, version, captureVersion, upload, rate, ready, renewed, done, phase)); opened.element = fresh; val accepted = synchronized(this) { allowed(target, version) && captureEpoch == captureVersion && microphone && activeSocket.compareAndSet(null, fresh) }; if (!accepted) { fresh.cancel(); throw CancellationException() }; phase.set(SpeechStage.READY); ready.await(); return fresh }
