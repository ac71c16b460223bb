package com.cynovex.hxtalk.incoming

import android.content.Intent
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
        // The block waits for resume. By then the request may have been replaced, so a stale
        // entered is dropped.
        if (activity.request != entered || activity.isFinishing || activity.isDestroyed) {
            return@withResumed
        }
        val matchesCurrent =
            runCatching {
                // A throw here counts as a mismatch and blocks the open.
                incomingContext(activity).session.matchesContext(action.account, action.session)
            }.getOrDefault(false)
        if (!matchesCurrent) {
            activity.opening = false
            onBlocked()
            return@withResumed
        }
        // Published before the start so MainActivity can pick it up. It is consumed again if the
        // start fails.
        IncomingActions.publish(action)
        val started =
            try {
                activity.startActivity(
                    Intent(
                        activity,
                        MainActivity::class.java,
                    ).apply {
                        if (lockedAnswerPresentation != null) {
                            putExtra("hx_locked_answer_presentation", lockedAnswerPresentation)
                        }
                        addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                if (action.action == "answer") Intent.FLAG_ACTIVITY_NO_ANIMATION else 0,
                        )
                    },
                )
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
