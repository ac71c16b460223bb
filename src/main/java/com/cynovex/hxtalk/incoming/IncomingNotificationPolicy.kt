/*
 * Chooses a presentation plan and publishes it, retrying once with a plain banner if publishing
 * throws.
 */
package com.cynovex.hxtalk.incoming

object IncomingNotificationPolicy {
    /**
     * Visibility is checked first, then full-screen permission, then the lock. For example,
     * visible=false, unlocked=false and fullScreenAllowed=true gives LOCKED_CALL.
     */
    fun plan(visible: Boolean, unlocked: Boolean, fullScreenAllowed: Boolean): IncomingNotificationPlan = when {
        visible -> IncomingNotificationPlan.VISIBLE_PLAIN
        !fullScreenAllowed -> IncomingNotificationPlan.BANNER
        unlocked -> IncomingNotificationPlan.PERSISTENT_BANNER
        else -> IncomingNotificationPlan.LOCKED_CALL
    }

    fun post(plan: IncomingNotificationPlan, publish: (IncomingNotificationPlan) -> Boolean): Boolean = try {
        publish(plan)
    } catch (_: SecurityException) {
        fallback(plan, publish)
    } catch (_: IllegalArgumentException) {
        fallback(plan, publish)
    }

    private fun fallback(plan: IncomingNotificationPlan, publish: (IncomingNotificationPlan) -> Boolean): Boolean {
        // Only full-screen plans retry as BANNER; any other failure, or a second throw, returns
        // false.
        if (plan !in setOf(IncomingNotificationPlan.LOCKED_CALL, IncomingNotificationPlan.PERSISTENT_BANNER)) return false
        return try { publish(IncomingNotificationPlan.BANNER) } catch (_: SecurityException) { false } catch (_: IllegalArgumentException) { false }
    }
}
