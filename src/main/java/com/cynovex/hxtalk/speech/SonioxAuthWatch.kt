/*
 * Every two seconds, the loop reads the session's call identity and checks it still matches the
 * bound target. It then sends a reauth or a ping through sendControl. A reauth must be confirmed
 * on renewed within five seconds. The loop returns quietly on cancellation, on done, on upload
 * completion or on a failed send; any other error is reported once through fail.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthStatus

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import okhttp3.WebSocket

import org.json.JSONObject

// Periodically re-checks the call identity; sends a reauth when the access changed, otherwise a ping.
internal suspend fun SonioxCallSpeech.sonioxAuthWatch(
    authenticatedAccess: Ref.ObjectRef<String?>,
    done: CompletableDeferred<Unit>,
    upload: SonioxCallSpeech.Upload,
    target: SpeechBinding,
    version: Int,
    captureVersion: Int,
    socket: WebSocket,
    renewed: Channel<Unit>,
    sendControl: (SonioxCallSpeech.Upload, WebSocket, String) -> Boolean,
) {
    // This holds the access last confirmed by the server. It advances only after a reauth is
    // confirmed, and authenticatedAccess itself is never written here.
    var access = authenticatedAccess.element
    try {
        while (currentCoroutineContext().isActive && !done.isCompleted) {
            delay(2000L)
            if (!currentCoroutineContext().isActive || upload.completed) return
            val identity = session.callIdentity()
            if (!identityMatches(identity, target)) throw AuthFailure(AuthProblem.SESSION)
            // The check is repeated after callIdentity suspends, so no frame goes out once the
            // upload has completed.
            if (!currentCoroutineContext().isActive || upload.completed) return
            if (identity.access != access) {
                val request = JSONObject().put("type", "reauth")
                    .put("access", identity.access).toString()
                // A false result from sendControl ends the watch without reporting any fault.
                if (!sendControl(upload, socket, request)) return
                // A timeout yields null and is reported as a transport fault.
                withTimeoutOrNull(5000L) { renewed.receive() }
                    ?: throw IllegalStateException("reauth not confirmed")
                access = identity.access
            } else if (!sendControl(upload, socket, "{\"type\":\"ping\"}")) {
                return
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the catch below never turns it into a transport fault.
        throw cancelled
    } catch (failure: Exception) {
        // The fault is permanent only for HTTP status 401 or 403 or for a session mismatch. A
        // reauth timeout stays non-permanent.
        fail(
            target,
            version,
            SpeechFault.TRANSPORT,
            captureVersion,
            permanent = (failure is AuthStatus && failure.status in setOf(401, 403)) ||
                (failure is AuthFailure && failure.problem == AuthProblem.SESSION),
        )
    }
}
