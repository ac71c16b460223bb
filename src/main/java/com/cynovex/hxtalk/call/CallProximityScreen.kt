/*
 * Holds at most one proximity screen-off lock, only while a session is active, uninterrupted and
 * routed to the earpiece. Each update with a new CallState acquires or releases the lock to match.
 * The factory backs it with a PowerManager proximity wake lock, or marks it unsupported.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.os.PowerManager

internal class CallProximityScreen(
    private val supported: Boolean,
    private val create: () -> ProximityScreenLock,
) {
    private var held: ProximityScreenLock? = null

    fun update(state: CallState) {
        // False when no route matches the selected id, because the null kind is not EARPIECE.
        val earpiece =
            state.audioRoutes
                .firstOrNull { it.id == state.selectedAudioRoute }
                ?.kind == AudioDeviceKind.EARPIECE
        val active = state.hasSession && !state.audioInterrupted
        if (!supported || !active || !earpiece) {
            close()
            return
        }
        // Repeated updates in the same state keep the existing lock instead of creating another.
        if (held != null) return

        // If create or acquire throws, close clears held, so a later update tries again.
        try {
            held = create()
            held?.acquire()
        } catch (_: RuntimeException) {
            close()
        }
    }

    fun close() {
        // held is cleared before release, so a throwing release still leaves nothing held and
        // close can be repeated.
        val previous = held
        held = null
        if (previous != null) {
            try {
                previous.release()
            } catch (_: RuntimeException) {
                // Release failures are ignored.
            }
        }
    }
}

internal fun createCallProximityScreen(context: Context): CallProximityScreen {
    val power = context.getSystemService(PowerManager::class.java)
    // A missing PowerManager or a throwing query both mean unsupported, so update never calls
    // create.
    val supported =
        power != null &&
            try {
                power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
            } catch (_: RuntimeException) {
                false
            }
    return CallProximityScreen(
        supported = supported,
        create = {
            val wakeLock =
                checkNotNull(power).newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "HxTalk:CallProximity",
                ).apply { setReferenceCounted(false) }
            object : ProximityScreenLock {
                /**
                 * The lock is not reference counted, so one release undoes every acquire.
                 */
                override fun acquire() {
                    wakeLock.acquire()
                }

                override fun release() {
                    // Releasing is skipped when the lock is not held; the flag keeps the screen
                    // off until nothing is near the sensor.
                    if (wakeLock.isHeld) {
                        wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                    }
                }
            }
        },
    )
}
