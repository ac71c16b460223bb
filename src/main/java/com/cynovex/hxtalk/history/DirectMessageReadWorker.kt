/*
 * Sends this device's pending direct-message read confirmations to the server in the background
 * and records each confirmed batch in the local history database. The job first checks that the
 * saved session still matches the origin and account given in the input data. It then runs up to
 * four rounds: load pending ids, POST them to /read, and mark them confirmed. Errors become retry
 * or failure through DirectMessageRecovery.
 */
package com.cynovex.hxtalk.history

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.account.AuthTestProfile
import com.cynovex.hxtalk.incoming.incomingContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class DirectMessageReadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        return try {
            // The whole run is capped at 15 seconds, and expiry goes to the retry decision below.
            withTimeout(15_000L) {
                val binding = incomingContext(applicationContext)
                // Work queued for another origin, or with no saved session, ends as success so it
                // is not retried.
                if (!binding.session.hasSaved() || binding.origin != inputData.getString("origin")) {
                    return@withTimeout Result.success()
                }
                val owner = binding.session.callIdentity()
                if (owner.account != inputData.getString("account")) return@withTimeout Result.success()
                val database = HistoryDatabase.get(applicationContext, binding.origin, owner.account)
                val https = DirectMessagesApi(
                    session = binding.session,
                    http = AuthHttps(binding.origin, internetPilotEnabled = binding.profile == AuthTestProfile.INTERNET_PILOT),
                )
                // At most four batches are sent per run, and the run still reports success if ids
                // remain after the fourth.
                repeat(4) {
                    val ids = withContext(Dispatchers.IO) { database.pendingReads() }
                    if (ids.isEmpty()) return@withTimeout Result.success()
                    val response = https.request("POST", "/read", JSONObject().put("ids", JSONArray(ids)), owner)
                    // Ids are marked confirmed only after the server answers read true, so an
                    // unconfirmed batch stays pending.
                    if (!response.second.getBoolean("read")) {
                        throw IllegalStateException("Check failed.")
                    }
                    withContext(Dispatchers.IO) { database.readsConfirmed(ids) }
                }
                Result.success()
            }
        } catch (error: CancellationException) {
            // Cancellation other than this timeout, such as the worker being stopped, is rethrown
            // so WorkManager sees it.
            if (error !is TimeoutCancellationException) throw error
            recover(error)
        } catch (error: AuthStatus) {
            // A 404 ends the work as success, while other statuses go through the retry rules.
            if (error.status == 404) Result.success() else recover(error)
        } catch (error: Exception) {
            recover(error)
        }
    }

    private fun recover(error: Exception): Result =
        if (DirectMessageRecovery.retry(error, runAttemptCount)) Result.retry() else Result.failure()
}
