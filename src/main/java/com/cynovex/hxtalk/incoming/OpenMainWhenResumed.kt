/*
 * Waits until the incoming-call activity is resumed. If it still serves the same request and the
 * action matches the current account and session, it starts MainActivity with the action and
 * finishes itself. A mismatch or a failed start clears opening and calls onBlocked instead.
 */
package com.cynovex.hxtalk.incoming

import androidx.lifecycle.withResumed
import com.cynovex.hxtalk.MainActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.openMainWhenResumed(
    activity: IncomingCallActivity,
    entered: IncomingIntent,
    onBlocked: () -> Unit,
    action: IncomingAction,
    onOpened: () -> Unit,
    lockedAnswerPresentation: String?,
) {
    activity.lifecycle.withResumed {
        // When a newer request replaced entered, or the activity is going away, this run is stale
        // and returns without clearing opening or calling onBlocked.
        if (activity.request != entered || activity.isFinishing || activity.isDestroyed) {
            return@withResumed
        }
        val matchesCurrent =
            runCatching {
                incomingContext(activity).session.matchesContext(action.account, action.session)
            }.getOrDefault(false)
        if (!matchesCurrent) {
            activity.opening = false
            onBlocked()
            return@withResumed
        }
        // Published (by MainActivity.incoming) before the start so MainActivity can pick it up. It
        // is consumed again if the start fails.
        val started =
            try {
                activity.startActivity(MainActivity.incoming(activity, action, lockedAnswerPresentation))
                true
            } catch (_: RuntimeException) {
                false
            }
        if (!started) {
            IncomingActions.consume(action)
            activity.opening = false
            onBlocked()
            return@withResumed
        }
        onOpened()
        activity.finish()
    }
}
