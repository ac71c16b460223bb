/*
 * Schedules the direct-message inbox worker through WorkManager and turns direct-message push
 * payloads into refresh requests. push checks the payload type, parses a hint and passes it to
 * refresh. refresh enqueues a request from workRequest under the conflict policy picked by policy.
 * verifying builds a silent, ongoing, low-importance notification on its own channel.
 */
package com.cynovex.hxtalk.history

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.cynovex.hxtalk.R
import java.util.concurrent.TimeUnit

object DirectMessageRuntime {
    /**
     * The input keys account, session and event carry the hint to the worker, and any of them may
     * be null. The request runs only with a connected network and retries with exponential backoff
     * that starts at 10 seconds.
     */
    internal fun workRequest(
        account: String? = null,
        session: String? = null,
        event: String? = null
    ) = OneTimeWorkRequestBuilder<DirectMessageWorker>()
        .setInputData(workDataOf("account" to account, "session" to session, "event" to event))
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        .apply {
            // Event-triggered work runs expedited when quota allows.
            if (event != null) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        .build()

    /**
     * A plain refresh keeps any inbox job that is already queued or running. An event refresh is
     * appended after that job, or starts a new chain if the job failed or was cancelled.
     */
    internal fun policy(event: String?) =
        if (event == null) ExistingWorkPolicy.KEEP
        else ExistingWorkPolicy.APPEND_OR_REPLACE

    /**
     * The channel is created on each call; creating an existing channel ID again does not change
     * the importance the user has set.
     */
    internal fun verifying(context: Context): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "hx_direct_delivery_v1",
                "Dostava HX Talk poruka",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Private visibility hides the text on a secure lock screen.
        return NotificationCompat.Builder(context, "hx_direct_delivery_v1")
            .setSmallIcon(R.drawable.ic_conversation)
            .setContentTitle("HX Talk")
            .setContentText("Primanje poruka…")
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    fun refresh(
        context: Context,
        account: String? = null,
        session: String? = null,
        event: String? = null
    ) {
        // Every refresh uses the same unique name, so all inbox work shares one chain.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "hx-direct-inbox",
            policy(event),
            workRequest(account, session, event)
        )
    }

    // Any direct-message push counts as handled, even when its hint can't be parsed.
    fun push(context: Context, data: Map<String, String>): Boolean {
        // False is returned only when the type does not match.
        if (data["type"] != "hx_direct_message_v1") return false
        val hint = DirectMessagePushHint.parse(data) ?: return true
        // Enqueue errors are swallowed, so the push still counts as handled.
        runCatching { refresh(context, hint.account, hint.session, hint.event) }
        return true
    }
}
