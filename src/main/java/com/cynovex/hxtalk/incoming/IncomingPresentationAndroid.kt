/*
 * Connects incoming-call presentation to Android. present wraps the call in an output that checks
 * it again before each alert or system notification, then passes that output to a shared ledger
 * keyed by namespace and call id. present runs on the main thread through
 * Dispatchers.Main.immediate. Timers are posted to a main-looper handler, and cancel moves to that
 * thread when needed. Each shown key gets one expiry timer that cancels it in the ledger at its
 * deadline. A loss of visibility for an owner is delayed 180 ms. cancel clears both kinds of timer
 * before it cancels the ledger entry.
 */
package com.cynovex.hxtalk.incoming

import android.app.KeyguardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object IncomingPresentationAndroid {
  /**
   * The handler runs expiry and release runnables on the main looper, the same thread as present's
   * ledger calls.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val ledger = IncomingPresentationLedger(SystemClock::elapsedRealtime)
  /**
   * Holds at most one pending expiry per key; while one is held, present does not schedule
   * another.
   */
  private val expirations = mutableMapOf<IncomingPresentationKey, Runnable>()
  /**
   * Pending visibility-loss runnables are keyed by both the key and the owner token, so each owner
   * has its own lease.
   */
  private val releases = mutableMapOf<Pair<IncomingPresentationKey, Any>, Runnable>()

  private fun key(store: IncomingAndroidStore, call: String) =
      IncomingPresentationKey(store.namespace, call)

  /**
   * The device counts as unlocked only when the screen is interactive and the keyguard is not
   * locked.
   */
  internal fun unlocked(context: Context) =
      context.getSystemService(PowerManager::class.java).isInteractive &&
          !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked

  suspend fun present(
      context: Context,
      store: IncomingAndroidStore,
      verified: VerifiedIncoming,
  ): Boolean =
      withContext(Dispatchers.Main.immediate) {
        val app = context.applicationContext
        val key = key(store, verified.call.id)
        val alerts = IncomingVisibleAlerts(app, store)
        val output = object : IncomingPresentationOutput {
          private var mode: IncomingPresentationMode? = null
          // This is checked again on each use, so the output refuses once the deadline has passed
          // or the session no longer matches; an exception from the session lookup counts as
          // invalid.
          private fun valid(): Boolean =
              verified.incoming &&
                  verified.deadline > SystemClock.elapsedRealtime() &&
                  runCatching {
                      incomingContext(app).session.matchesContext(
                          store.account,
                          verified.identity.session,
                      )
                    }
                    .getOrDefault(false)

          override fun startVisibleAlerts(): Boolean =
              valid() && unlocked(app) && alerts.start()

          override fun stopVisibleAlerts() = alerts.stop()

          override fun show(next: IncomingPresentationMode): Boolean {
            if (!valid()) return false
            // Switching modes cancels the earlier system notification first; showing the same mode
            // again posts without cancelling.
            if (mode != null && mode != next) {
              IncomingNotifications.cancelSystem(app, store, verified.call.id)
            }
            val shown = IncomingNotifications.showSystem(
                app,
                store,
                verified,
                next == IncomingPresentationMode.VISIBLE,
            )
            // mode changes only when posting succeeds, so a failed show leaves the last shown mode
            // in place for the next comparison.
            if (shown) mode = next
            return shown
          }

          override fun cancel() {
            IncomingNotifications.cancelSystem(app, store, verified.call.id)
            store.active(verified.call.id, false)
          }
        }
        // The expiry timer is armed only after the ledger reports the call shown and when no
        // expiry is already pending.
        val shown = ledger.present(key, verified.deadline, output)
        if (shown && key !in expirations) {
          // Cancel the presentation once its deadline has passed.
          val expiry = Runnable {
            expirations.remove(key)
            ledger.cancel(key)
          }
          expirations[key] = expiry
          handler.postDelayed(
              expiry,
              (verified.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L),
          )
        }
        shown
      }

  fun visible(context: Context, store: IncomingAndroidStore, call: String, owner: Any, on: Boolean) {
    val key = key(store, call)
    val lease = key to owner
    // Dropping the pending release here means that turning on within 180 ms of turning off cancels
    // the loss, and a repeated off restarts the wait.
    releases.remove(lease)?.let(handler::removeCallbacks)
    // Losing visibility is applied after a short delay; a later call for the same lease cancels it.
    if (on) ledger.visible(key, owner, unlocked(context)) else {
      val release = Runnable {
        releases.remove(lease)
        ledger.visible(key, owner, false)
      }
      releases[lease] = release
      handler.postDelayed(release, 180)
    }
  }

  fun cancel(store: IncomingAndroidStore, call: String) {
    val key = key(store, call)
    // Removes the expiry and the releases of every owner of this key, so no timer acts on the key
    // after the ledger cancel.
    val action = {
      expirations.remove(key)?.let(handler::removeCallbacks)
      releases.keys
          .filter { it.first == key }
          .forEach { releases.remove(it)?.let(handler::removeCallbacks) }
      ledger.cancel(key)
    }
    // Runs inline on the main thread and posts otherwise, so the maps and the ledger are changed
    // only there.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
  }
}
