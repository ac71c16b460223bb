/*
 * Runs as a background coroutine job that verifies incoming calls and posts or clears call alerts,
 * bounded by a 12 second timeout. Each run first checks the saved session and filters out work
 * meant for another account or session. It then follows the input "action": "register" obtains a
 * Firebase push token and registers it, while "push" and "foreground" first try a direct check of
 * one call. Runs the direct check does not finish then fetch the whole feed, save it, cancel
 * alerts for resolved calls, alert at most one incoming call and post missed-call and reply
 * notices. A timeout or any other exception publishes a warning and returns a failure result.
 */
package com.cynovex.hxtalk.incoming

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.cynovex.hxtalk.account.AndroidAuthVault
import com.cynovex.hxtalk.account.AuthTestProfiles
import com.cynovex.hxtalk.account.CallSetupStage
import com.cynovex.hxtalk.account.CallSetupTiming
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class IncomingWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // The call id is read before the try block so that the worker start is timed even when the
        // run later exits early or fails.
        CallSetupTiming.mark(CallSetupStage.WORKER_STARTED, inputData.getString("call"))
        return try {
            withTimeout(12_000) {
                var binding = incomingContext(applicationContext)
                // With no saved session there is nothing to verify, so the run returns success.
                if (!binding.session.hasSaved()) return@withTimeout Result.success()
                val action = inputData.getString("action")
                val call = inputData.getString("call")
                // A foreground request ends here when the current preparation value has the same
                // call and its account and session still match the saved session.
                IncomingActions.preparation.value?.let {
                    if (action == "foreground" && it.call == call &&
                        binding.session.matchesContext(it.account, it.session)) {
                        return@withTimeout Result.success()
                    }
                }
                val identity = binding.session.callIdentity()
                val requestedAccount = inputData.getString("account")
                // Work queued for a different account or session than the one now saved is dropped
                // as a success rather than a failure, so the stale request is not reported as an
                // error.
                if (requestedAccount != null &&
                    (requestedAccount != identity.account ||
                        inputData.getString("session") != identity.session)
                ) return@withTimeout Result.success()
                if (action == "register") {
                    val registrationStore = IncomingAndroidStore.get(
                        applicationContext,
                        binding.origin,
                        identity.account,
                    )
                    // Registration is refused when the notification channel is not allowed for
                    // this role and preferences, or when POST_NOTIFICATIONS is denied on Android
                    // 13 or later. In that case the device is unregistered and a warning is
                    // published with the stored history.
                    if (!IncomingNotifications.channelAllowed(
                            applicationContext,
                            registrationStore.role(),
                            registrationStore.preferences(),
                        ) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        binding.api.unregister()
                        IncomingRuntime.publish(
                            identity.account,
                            registrationStore.history(),
                            "Upozorenja na pozive nisu dopu\u0161tena. Provjerite sistemske postavke obavijesti. Poziv je vidljiv dok je aplikacija otvorena.",
                        )
                        return@withTimeout Result.success()
                    }
                    val app = FirebaseApp.initializeApp(applicationContext)
                        ?: throw IllegalStateException("Firebase unavailable")
                    // A Firebase project that differs from the expected profile's project throws,
                    // which ends the run through the generic failure path.
                    if (app.options.projectId != AuthTestProfiles.FIREBASE_PROJECT_ID) {
                        throw IllegalStateException("Check failed.")
                    }
                    FirebaseMessaging.getInstance().isAutoInitEnabled = true
                    // The Firebase token task is bridged into the coroutine. The listener ignores
                    // completions after cancellation, for example after the timeout, so a resumed
                    // continuation is never resumed twice. A failed task or a blank token resumes
                    // with an exception instead.
                    val token = suspendCancellableCoroutine<String> { continuation ->
                        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                            if (!continuation.isActive) return@addOnCompleteListener
                            if (task.isSuccessful && !task.result.isNullOrBlank()) {
                                continuation.resume(task.result)
                            } else {
                                continuation.resumeWithException(
                                    IllegalStateException("Push unavailable"),
                                )
                            }
                        }
                    }
                    binding.api.register(token)
                }
                // The direct path needs a call id. When inspect gives no event, or the session
                // changed meanwhile, control falls through to the full feed fetch below.
                if (action in setOf(
                        "push",
                        "foreground",
                    ) && call != null
                ) {
                    val started = System.nanoTime()
                    CallSetupTiming.mark(
                        if (action == "push") {
                            CallSetupStage.INCOMING_PUSH_PATH
                        } else {
                            CallSetupStage.INCOMING_FOREGROUND_PATH
                        },
                        call,
                    )
                    CallSetupTiming.mark(CallSetupStage.INCOMING_VERIFICATION_STARTED, call)
                    val status = binding.api.inspect(call)
                    val event = IncomingDirectAlert.event(
                        status,
                        identity.account,
                        identity.session,
                        call,
                        inputData.getString("event"),
                    )
                    // Elapsed time is converted from nanoseconds to milliseconds with integer
                    // division, so 250_000_000 ns is logged as 250.
                    CallSetupTiming.mark(
                        CallSetupStage.INCOMING_VERIFIED,
                        call,
                        (System.nanoTime() - started) / 1_000_000,
                    )
                    if (event != null &&
                        binding.session.matchesContext(identity.account, identity.session)) {
                        val directStore = IncomingAndroidStore.get(
                            applicationContext,
                            binding.origin,
                            identity.account,
                        )
                        // A call still ringing is shown at most once per event. The event is
                        // marked seen only when show reports success, so a failed show can be
                        // retried on a later run. A call that is no longer incoming is marked seen
                        // and its alert is cancelled.
                        if (status.incoming) {
                            if (event !in directStore.seen()) {
                                val shown = IncomingNotifications.show(
                                    applicationContext,
                                    directStore,
                                    status,
                                )
                                if (shown) {
                                    directStore.markSeen(event)
                                    CallSetupTiming.mark(CallSetupStage.ALERT_SHOWN, call)
                                }
                            }
                        } else {
                            directStore.markSeen(event)
                            IncomingNotifications.cancel(
                                applicationContext,
                                directStore,
                                call,
                            )
                        }
                        // After a handled direct check the rest of the feed is caught up
                        // separately, and this run skips the fetch below.
                        IncomingRuntime.catchUpCallFeed(
                            applicationContext,
                            binding.origin,
                            identity.account,
                        )
                        return@withTimeout Result.success()
                    }
                }
                val feedStarted = System.nanoTime()
                CallSetupTiming.mark(CallSetupStage.INCOMING_FEED_FETCH_STARTED, call)
                val feed = binding.api.feed()
                CallSetupTiming.mark(
                    CallSetupStage.INCOMING_FEED_FETCH_READY,
                    call,
                    (System.nanoTime() - feedStarted) / 1_000_000,
                )
                // A feed answered for another account or session is rejected. Nothing is saved,
                // and the failure message is published instead.
                if (feed.identity.account != identity.account ||
                    feed.identity.session != identity.session) {
                    throw IllegalStateException("Check failed.")
                }
                val store = IncomingAndroidStore.get(
                    applicationContext,
                    binding.origin,
                    identity.account,
                )
                store.saveFeed(feed.notices)
                // Alerts are cancelled for every call the feed reports as resolved, whether or not
                // this run showed them.
                IncomingContract.resolvedCalls(feed.notices).forEach { resolvedCall ->
                    IncomingNotifications.cancel(applicationContext, store, resolvedCall)
                }
                val eventId = inputData.getString("event")
                // With an event id, the notice must match both the id and the call. A foreground
                // run takes the single incoming notice for its call. Any other run alerts only
                // when exactly one incoming notice exists: two incoming notices make singleOrNull
                // return null, and no alert is posted.
                val event = if (eventId != null) {
                    feed.notices.singleOrNull {
                        it.id == eventId &&
                            it.call == inputData.getString("call")
                    }
                } else if (action == "foreground") {
                    IncomingContract.incoming(feed.notices, feed.serverTime).singleOrNull {
                        it.call == inputData.getString("call")
                    }
                } else {
                    IncomingContract.incoming(feed.notices, feed.serverTime).singleOrNull()
                }
                // Seen events, non-incoming kinds and calls already resolved in the same feed are
                // skipped before the network inspect.
                if (event != null && event.id !in store.seen() &&
                    event.kind == "incoming" &&
                    event.call !in IncomingContract.resolvedCalls(feed.notices)
                ) {
                    val started = System.nanoTime()
                    CallSetupTiming.mark(CallSetupStage.INCOMING_FEED_PATH, event.call)
                    CallSetupTiming.mark(CallSetupStage.INCOMING_VERIFICATION_STARTED, event.call)
                    val status = binding.api.inspect(event.call)
                    CallSetupTiming.mark(
                        CallSetupStage.INCOMING_VERIFIED,
                        event.call,
                        (System.nanoTime() - started) / 1_000_000,
                    )
                    if (status.incoming &&
                        binding.session.matchesContext(identity.account, identity.session)
                    ) {
                        // Seen state is checked again after the inspect call suspends, so an event
                        // shown by another run in the meantime is not alerted twice.
                        if (event.id !in store.seen()) {
                            val shown = IncomingNotifications.show(
                                applicationContext,
                                store,
                                status,
                            )
                            if (shown) {
                                store.markSeen(event.id)
                                CallSetupTiming.mark(CallSetupStage.ALERT_SHOWN, event.call)
                            }
                        }
                    } else {
                        store.markSeen(event.id)
                    }
                }
                // Missed calls and replies are posted once each, at most eight per run.
                store.seen().let { seen ->
                    val session = identity.session
                    // The seen set is read once before filtering. The feed order decides which
                    // eight notices are taken, and later unseen ones wait for another run.
                    feed.notices.filter {
                        it.kind in setOf("missed", "reply") && it.id !in seen
                    }.take(8).forEach { delivered ->
                        store.handleOnce(delivered.id) {
                            IncomingNotifications.history(applicationContext, store, delivered, session)
                        }
                    }
                }
                // The stored history is published on every run that reaches this point, even when
                // nothing new was posted.
                IncomingRuntime.publish(identity.account, store.history())
                Result.success()
            }
        } catch (failure: CancellationException) {
            // Only a timeout becomes a failure result. Any other cancellation is rethrown, so
            // cancellation by WorkManager stays cooperative.
            if (failure is TimeoutCancellationException) {
                failureMessage()
                Result.failure()
            } else {
                throw failure
            }
        } catch (_: Exception) {
            failureMessage()
            Result.failure()
        }
    }

    /**
     * Runs on the IO dispatcher inside runCatching, so any error while reporting is swallowed and
     * never escapes the catch blocks of doWork. The warning is published only when the vault holds
     * a saved entry whose origin matches the current binding.
     */
    private suspend fun failureMessage() {
        withContext(Dispatchers.IO) {
            runCatching {
                val binding = incomingContext(applicationContext)
                val saved = AndroidAuthVault(
                    applicationContext,
                    AuthTestProfiles.vault(binding.profile),
                ).read()?.takeIf { it.origin == binding.origin }
                if (saved != null) {
                    IncomingRuntime.publish(
                        saved.account,
                        IncomingAndroidStore.get(
                            applicationContext,
                            binding.origin,
                            saved.account,
                        ).history(),
                        "Upozorenja na pozive trenuta\u010dno nisu potvr\u0111ena. Provjerite internetsku vezu i postavke obavijesti.",
                    )
                }
            }
        }
    }

    /**
     * Provides the notification WorkManager shows when this work runs in the foreground, built
     * from the verifying notification under a fixed notification id.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = ForegroundInfo(
        2219,
        IncomingNotifications.verifying(applicationContext),
    )
}
