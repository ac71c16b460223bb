package com.cynovex.hxtalk.incoming

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.cynovex.hxtalk.history.HistoryDatabase
import com.cynovex.hxtalk.history.HistoryPerson
import com.cynovex.hxtalk.ui.preparationUiLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class IncomingCallActivity : ComponentActivity() {
    private var flash: IncomingFlash? = null

    private fun peer(binding: IncomingContext, req: IncomingIntent) = HistoryDatabase.get(this, binding.origin, req.account).directMessagePeer(req.call)

    private suspend fun value(binding: IncomingContext, req: IncomingIntent) = binding.api.inspect(req.call)

    private suspend fun flashUntilStopped(flashed: MutableState<Boolean>) {
        // A repeated call must not start a second alert.
        if (flashed.value) return
        flashed.value = true
        val alert = IncomingFlash(this)
        flash = alert
        try {
            alert.alert()
        } finally {
            alert.stop()
            // Clear only if no newer alert has replaced this one.
            if (flash === alert) flash = null
        }
    }

    private suspend fun prepareReply(
        binding: IncomingContext?,
        store: IncomingAndroidStore?,
        ownerOk: () -> Boolean,
        req: IncomingIntent,
        editing: MutableState<Boolean>,
        replyProblem: MutableState<String?>,
        declineOperation: String,
        replyPeer: MutableState<HistoryPerson?>,
    ) {
        // Nothing happens unless editing and the caller still owns the screen.
        if (!editing.value || binding == null || store == null || !ownerOk()) return
        IncomingNotifications.cancel(this, store, req.call)
        // Drop any earlier message before a new attempt.
        replyProblem.value = null
        try {
            val prepared = withTimeout(10_000L) {
                IncomingReplyPreparation(
                    inspect = { binding.api.inspect(req.call) },
                    reject = { operation -> binding.api.reject(req.call, operation) },
                ).prepare(req.call, req.account, req.session, declineOperation)
            }
            // Ownership can change while suspended; failing here leaves replyPeer unset and shows
            // the same message.
            if (!ownerOk()) error("Check failed.")
            replyPeer.value = prepared
            IncomingRuntime.resolved(this, req.call, req.account, req.session)
        } catch (cancelled: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so only the 10-second
            // timeout becomes a message; other cancellations are rethrown so the coroutine still
            // stops.
            if (cancelled is TimeoutCancellationException)
                replyProblem.value = "Priprema poruke nije potvrđena. Provjerite vezu i pokušajte ponovno."
            else throw cancelled
        } catch (e: Exception) {
            replyProblem.value = "Priprema poruke nije potvrđena. Provjerite vezu i pokušajte ponovno."
        }
    }

    private class ReplyDisposable(private val req: IncomingIntent) : DisposableEffectResult {
        override fun dispose() = preparationUiLog("entry", req.call, false)
    }
}
