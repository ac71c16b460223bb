/*
 * Background job that pulls pending direct messages from the server inbox, stores each one in the
 * per-account history database, acknowledges them, and posts at most one notification per run.
 * doWork checks the saved session and any account or session named in the input data, then pages
 * through the inbox. It archives each message on the IO dispatcher and posts the acknowledgement
 * for that page before reading the next one. showNotification and showNotificationAction build the
 * alert and its tap and action intents. Failures are sorted into success, retry or failure by
 * recover, with a 20-second cap on the whole run.
 */
package com.cynovex.hxtalk.history

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.cynovex.hxtalk.MainActivity
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.account.AuthTestProfile
import com.cynovex.hxtalk.account.authUuid
import com.cynovex.hxtalk.incoming.IncomingAndroidStore
import com.cynovex.hxtalk.incoming.IncomingNotificationIntents
import com.cynovex.hxtalk.incoming.incomingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class DirectMessageWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        // Covers every network call and database write; hitting the limit throws
        // TimeoutCancellationException, which the catch below passes to recover.
        withTimeout(20_000) {
            val target = incomingContext(applicationContext)
            // With no saved session there is nothing to fetch, so the run ends as success and is
            // not retried.
            if (!target.session.hasSaved()) return@withTimeout Result.success()
            val https = AuthHttps(
                target.origin,
                internetPilotEnabled = target.profile == AuthTestProfile.INTERNET_PILOT
            )
            val api = DirectMessagesApi(target.session, https)
            val expected = target.session.callIdentity()
            val account = inputData.getString("account")
            val session = inputData.getString("session")
            // Work queued for another account or session is dropped.
            if (account != null && (account != expected.account || session != expected.session)) {
                return@withTimeout Result.success()
            }
            // The database is keyed by origin and account, so each account keeps its own history.
            val database = HistoryDatabase.get(applicationContext, target.origin, expected.account)
            var foreground = false
            // Drains the inbox in at most four pages; only the first new message is notified.
            repeat(4) {
                val inbox = api.request("GET", "/inbox")
                // The transport identity and the identity in the response body must both match the
                // session; a mismatch throws, is caught as a general exception and goes to
                // recover.
                check(
                    inbox.first.account == expected.account &&
                        inbox.first.session == expected.session &&
                        inbox.second.getString("account_id") == expected.account &&
                        inbox.second.getString("session_id") == expected.session
                )
                val messages = inbox.second.getJSONArray("messages")
                // A page with more than 20 records fails the whole run, so four pages handle at
                // most 80 messages.
                check(messages.length() <= MAX_RECORDS)
                val acked = JSONArray()
                withContext(Dispatchers.IO) {
                    for (index in 0 until messages.length()) {
                        val body = messages.getJSONObject(index)
                        check(body.getString("recipient") == expected.account)
                        val peer = authUuid(body.getString("sender"))
                        val event = authUuid(body.getString("id"))
                        val key = HistoryPolicy.messageKey("direct:$peer", peer, event)
                        // Seen is checked before archive runs, so it reflects whether the key
                        // existed before this body was stored; a message fetched again after a
                        // failed ack counts as not inserted and is not notified twice.
                        val inserted = !database.seen(key)
                        val person = DirectMessagesApi.archive(database, body)
                        // Every message on the page is acked, whether it was new or already
                        // stored.
                        acked.put(event)
                        if (inserted && !foreground) {
                            // The flag stays false when showNotification declines, so a later new
                            // message in the same run can still try.
                            foreground = showNotification(
                                person,
                                expected.account,
                                expected.session,
                                target.origin,
                                event,
                                body.getString("text"),
                                body.getLong("created_at") * 1000
                            )
                        }
                    }
                }
                // Each page is acknowledged before the next GET; if the ack throws, the archived
                // messages come back in a later run and are then skipped by the seen check.
                if (acked.length() > 0) {
                    val received = api.request("POST", "/ack", JSONObject().put("ids", acked))
                    check(received.second.getBoolean("received"))
                }
                // If more is still true after the fourth page, the loop ends and the run returns
                // success, leaving the rest for the next run.
                if (!inbox.second.getBoolean("more")) return@withTimeout Result.success()
            }
            Result.success()
        }
    } catch (exception: CancellationException) {
        // Real cancellation, such as WorkManager stopping the job, must propagate; only the
        // timeout is treated as a recoverable error.
        if (exception !is TimeoutCancellationException) throw exception
        recover(exception)
    } catch (status: AuthStatus) {
        // A 404 status ends the work as success with no retry; other statuses go through recover.
        if (status.status == 404) Result.success() else recover(status)
    } catch (exception: Exception) {
        recover(exception)
    }

    /**
     * WorkManager asks for this when the job must run in the foreground. The id 2302 keeps it
     * apart from the message alert id 2301.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        ForegroundInfo(
            2302,
            DirectMessageRuntime.verifying(applicationContext)
        )

    /**
     * The recovery policy gets the error and the attempt count, and its answer picks retry or
     * permanent failure.
     */
    private fun recover(exception: Exception): Result =
        if (DirectMessageRecovery.retry(exception, runAttemptCount)) {
            Result.retry()
        } else {
            Result.failure()
        }

    private fun showNotification(
        person: HistoryPerson,
        account: String,
        session: String,
        origin: String,
        event: String,
        text: String,
        created: Long
    ): Boolean {
        val context = applicationContext
        val power = context.getSystemService(PowerManager::class.java)
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // The visible-thread check gets the screen-on state and whether the keyguard is unlocked.
        // When it suppresses, nothing is posted and false is returned.
        if (
            visibleDirectThread.suppress(
                origin,
                account,
                session,
                person.id,
                power.isInteractive,
                !keyguard.isKeyguardLocked
            )
        ) {
            return false
        }
        // On Android 13 and later, posting needs the runtime notification permission; without it
        // the method returns false and does not post.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = DirectMessageChannel.ensure(manager)
        // The data URI carries the account and event, so Intent equality differs per message and
        // each event gets its own PendingIntent even with request code 0.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("hx_history_messages", account)
            .putExtra("hx_history_message", event)
            .setData(
                Uri.Builder()
                    .scheme("hxtalk")
                    .authority("message")
                    .appendPath(account)
                    .appendPath(event)
                    .build()
            )
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val store = IncomingAndroidStore.get(context, origin, account)
        val compat = NotificationManagerCompat.from(context)
        // A fixed tag per account and id 2301 make each new alert replace the previous one for
        // that account.
        compat.notify(
            "hx-direct-$account",
            2301,
            DirectMessageNotification.build(
                context,
                channel,
                store.displayName(person.id, person.profileName),
                text,
                created,
                contentIntent,
                showNotificationAction(
                    context,
                    store,
                    account,
                    session,
                    event,
                    "direct_callback"
                ),
                showNotificationAction(
                    context,
                    store,
                    account,
                    session,
                    event,
                    "direct_message"
                )
            )
        )
        return true
    }

    /**
     * Builds one notification action PendingIntent; value selects which action ("direct_callback"
     * or "direct_message") the target activity receives.
     */
    private fun showNotificationAction(
        context: Context,
        store: IncomingAndroidStore,
        account: String,
        session: String,
        event: String,
        value: String
    ) =
        PendingIntent.getActivity(
            context,
            0,
            IncomingNotificationIntents.activity(context, store.namespace, account, session, event, value),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private companion object {
        const val MAX_RECORDS = 20
    }
}
