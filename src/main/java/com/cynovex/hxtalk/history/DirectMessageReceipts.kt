/*
 * Enqueues the read-confirmation worker as unique work for each account and origin, with input
 * data that the worker checks against the current session.
 */
package com.cynovex.hxtalk.history

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object DirectMessageReceipts {
    fun refresh(context: Context, account: String, origin: String) {
        // The name uses origin.hashCode(), so origins with equal hashes share one queue for an
        // account. APPEND_OR_REPLACE chains a new request after pending work, or starts fresh if
        // that work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "hx-read-$account-${origin.hashCode()}",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<DirectMessageReadWorker>()
                .setInputData(workDataOf(
                    "account" to account,
                    "origin" to origin,
                ))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                .build(),
        )
    }
}
