/*
 * Turns incoming-call triggers (push payloads, registration, feed refreshes, resolved calls and
 * observed calls) into unique WorkManager jobs for IncomingWorker, and holds the incoming UI state
 * as a StateFlow. Each public entry point builds input Data with an "action" key and passes it to
 * the private enqueue, which names the job "hx-incoming-" plus a key and uses KEEP, so a new
 * request is dropped while a job of that name is still pending. Push jobs are expedited, and
 * register and feed jobs may be delayed by connectionWork. publish, foreground and clear replace
 * the shared state.
 */
package com.cynovex.hxtalk.incoming

import android.content.Context
import android.os.SystemClock
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.CallSetupStage
import com.cynovex.hxtalk.account.CallSetupTiming
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.history.DirectMessageRuntime
import com.cynovex.hxtalk.history.HistoryDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object IncomingRuntime {
    /**
     * Uses elapsedRealtime as its clock; its remaining(origin, account) result becomes the initial
     * delay for register and feed jobs.
     */
    internal val connectionWork = IncomingConnectionWork(SystemClock::elapsedRealtime)
    private val mutable = MutableStateFlow(IncomingUiState())
    val state = mutable.asStateFlow()

    fun enqueue(
        context: Context,
        data: Map<String, String>,
    ) {
        val callSetup = data["type"] == "hx_call_alert_v1"
        if (callSetup) CallSetupTiming.mark(CallSetupStage.PUSH_CALLBACK, data["call_id"])
        // When DirectMessageRuntime.push returns true, the payload is not parsed as a call hint.
        if (DirectMessageRuntime.push(context, data)) return
        // A null parse ends handling; only "hx_call_alert_v1" payloads record PUSH_REJECTED
        // timing.
        val push = IncomingPushHint.parse(data) ?: run {
            if (callSetup) CallSetupTiming.mark(CallSetupStage.PUSH_REJECTED, data["call_id"])
            return
        }
        CallSetupTiming.mark(CallSetupStage.PUSH_RECEIVED, push.call)
        // Keying by event lets distinct events each get a job, while a repeat of a still-pending
        // event is dropped by KEEP.
        enqueue(context, "push-${push.event}", workDataOf(
            "action" to "push",
            "event" to push.event,
            "call" to push.call,
            "account" to push.account,
            "session" to push.session,
        ), true)
    }

    fun register(
        context: Context,
        origin: String? = null,
        account: String? = null,
    ) {
        enqueue(context, "register", workDataOf("action" to "register"), false, connectionWork.remaining(origin, account))
    }

    fun refresh(
        context: Context,
        origin: String? = null,
        account: String? = null,
    ) {
        // refresh and catchUpCallFeed share the "feed" name, so while one feed job is pending,
        // later requests, including their own delays, are dropped.
        enqueue(context, "feed", workDataOf("action" to "feed"), false, connectionWork.remaining(origin, account))
        DirectMessageRuntime.refresh(context)
    }

    internal fun catchUpCallFeed(context: Context, origin: String, account: String) {
        enqueue(context, "feed", workDataOf("action" to "feed"), false, connectionWork.remaining(origin, account))
    }

    fun resolved(
        context: Context,
        call: String,
        account: String,
        session: String,
    ) {
        // Uses a per-call name with the "feed" action and no delay, so it is not merged with the
        // shared "feed" job.
        enqueue(
            context,
            "resolved-$call",
            workDataOf(
                "action" to "feed",
                "call" to call,
                "account" to account,
                "session" to session,
            ),
            false,
        )
    }

    private fun enqueue(
        context: Context,
        key: String,
        input: Data,
        urgent: Boolean,
        deferMillis: Long = 0L,
    ) {
        val request = OneTimeWorkRequestBuilder<IncomingWorker>().setInputData(input)
        // Urgent work is expedited and runs as ordinary work when the expedited quota is used up;
        // deferMillis is ignored for urgent requests.
        if (urgent) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        else if (deferMillis > 0) request.setInitialDelay(deferMillis, TimeUnit.MILLISECONDS)
        WorkManager.getInstance(context).enqueueUniqueWork(
            "hx-incoming-$key",
            ExistingWorkPolicy.KEEP,
            request.build(),
        )
    }

    fun publish(
        account: String,
        history: List<CallNotice>,
        problem: String? = null,
    ) {
        mutable.value = IncomingUiState(account, history, problem)
    }

    suspend fun foreground(
        context: Context,
        account: String,
        mode: ParticipationMode,
    ) {
        val app = incomingContext(context)
        val identity = app.session.callIdentity()
        // Does nothing when the session's identity belongs to another account.
        if (identity.account != account) return
        val store = IncomingAndroidStore.get(context, app.origin, account)
        // Replaces the database copy with the store's history before the role is set and the state
        // is published.
        HistoryDatabase.get(context, app.origin, account).importNotices(store.history(), replace = true)
        store.role(mode)
        publish(account, store.history())
    }

    fun observed(
        context: Context,
        account: String,
        call: AccountCall?,
        online: Boolean,
        origin: String,
    ) {
        // Observations made while offline change nothing.
        if (!online) return
        val store = IncomingAndroidStore.get(context, origin, account)
        if (call != null) {
            HistoryDatabase.get(context, origin, account).call(call)
        }
        val preparation = IncomingActions.preparation.value
        // Example: a preparation for account A, call c1 with action "answer" suppresses the
        // foreground job when c1 is observed for A.
        val preparingAnswer = preparation?.account == account &&
                preparation.call == call?.id &&
                preparation.action == "answer"
        if (call != null && call.incoming(account) && call.id !in store.active() && !preparingAnswer) {
            enqueue(context, "foreground-${call.id}", workDataOf("action" to "foreground", "call" to call.id), false)
        }
        // Example: with active {c1, c2} and c1 still incoming, only c2 is cancelled; with a null
        // call, every active notification is cancelled.
        store.active().filter { it != call?.id || !call.incoming(account) }.forEach { id ->
            IncomingNotifications.cancel(context, store, id)
        }
    }

    fun clear(
        context: Context,
        origin: String,
        account: String,
    ) {
        val store = IncomingAndroidStore.get(context, origin, account)
        // Notifications are cancelled from the store's active list before clearAlerts runs, then
        // the UI state and the pending and preparation actions are reset.
        store.active().forEach { IncomingNotifications.cancel(context, store, it) }
        IncomingNotifications.clearHistory(context, store)
        store.clearAlerts()
        mutable.value = IncomingUiState()
        IncomingActions.pending.value = null
        IncomingActions.preparation.value = null
    }
}
