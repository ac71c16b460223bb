/*
 * Sends a reject or a typed reply for an incoming call within a 10-second limit and maps the
 * outcome onto the screen's state. On success it cancels the call notification, refreshes
 * IncomingRuntime and finishes the activity. On failure it sets problem to a message that depends
 * on whether this was a reject, a first reply or a retried reply. Coroutine cancellation other
 * than the timeout is rethrown.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.runtime.MutableState
import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.history.HistoryPerson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun respondScreen(
    activity: IncomingCallActivity,
    storage: IncomingAndroidStore,
    req: IncomingIntent,
    typedReply: String?,
    retryReply: Boolean,
    binding: IncomingContext,
    rejectOperation: String?,
    peer: MutableState<HistoryPerson?>,
    sentText: MutableState<String?>,
    replyOperation: MutableState<String?>,
    activeReply: MutableState<IncomingReplyAttempt?>,
    verified: MutableState<VerifiedIncoming?>,
    problem: MutableState<String?>,
    ended: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    dialogProblem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withTimeout(10_000L) {
            respondToIncoming(
                typedReply,
                binding,
                req,
                rejectOperation,
                retryReply,
                activity,
                peer,
                sentText,
                replyOperation,
                storage,
                activeReply,
                verified,
            )
        }
        // Reached only when respondToIncoming finishes within 10 seconds. Any failure leaves the
        // activity open with problem set.
        IncomingNotifications.cancel(activity, storage, req.call)
        IncomingRuntime.refresh(activity)
        activity.finish()
    } catch (e: TimeoutCancellationException) {
        problem.value = "Slanje nije potvrđeno. Provjerite vezu i pokušajte ponovno."
    } catch (e: CancellationException) {
        throw e
    } catch (e: AuthStatus) {
        // A conflict on a retried reply means the call is already over
        if (e.status == 409 && typedReply != null && retryReply) {
            // The stored pending reply is cleared on the IO dispatcher, then the screen is marked
            // ended and unconfirmed with no active reply.
            withContext(Dispatchers.IO) { clearPendingReply(storage, req) }
            activeReply.value = null
            ended.value = true
            confirmed.value = false
            problem.value = "Poziv je završio. Poruka nije poslana."
        } else {
            problem.value = "Radnja nije potvrđena. Provjerite vezu i pokušajte ponovno."
        }
    } catch (e: Exception) {
        problem.value =
            when {
                // A null typedReply means the action was a reject.
                typedReply == null -> "Odbijanje nije potvrđeno. Pokušajte ponovno."
                retryReply -> "Slanje nije potvrđeno. Možete provjeriti prethodno slanje."
                else -> "Slanje nije potvrđeno. Provjerite vezu i pokušajte ponovno."
            }
    } finally {
        // Only a failed first typed reply copies its message to dialogProblem. busy is reset on
        // every path, including rethrown cancellation.
        if (typedReply != null && !retryReply && problem.value != null) {
            dialogProblem.value = problem.value
        }
        busy.value = false
    }
}
