/*
 * Coordinates showing the call screen over the keyguard for one answered call at a time. arm
 * validates the answer proof while the device is locked and stores a pending grant, returning a
 * fresh nonce; attach claims it with that nonce, read from the EXTRA intent extra, makes the
 * activity the owner and publishes the grant through state. showRestricted applies
 * show-when-locked and turn-screen-on once per owner, and refresh, unlock, close, detach and clear
 * tear the presentation down. Activities are held only through weak references, and the permission
 * checks place no limits on activities that are not the owner.
 */
package com.cynovex.hxtalk.incoming

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.SystemClock
import com.cynovex.hxtalk.account.VerifiedAnswer
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object LockedCallUi {
    const val EXTRA = "hx_locked_answer_presentation"
    /**
     * Non-null only while an attached owner holds a claimed grant; grant below is already set
     * between arm and attach.
     */
    private val mutable = MutableStateFlow<LockedAnswerGrant?>(null)
    val state: StateFlow<LockedAnswerGrant?> = mutable.asStateFlow()
    private var grant: LockedAnswerGrant? = null
    private var owner = WeakReference<Activity?>(null)
    /**
     * Remembers which owner already has show-when-locked applied, so showRestricted does not apply
     * it again.
     */
    private var shownOwner = WeakReference<Activity?>(null)

    fun arm(activity: Activity, action: IncomingAction, proof: VerifiedAnswer): String? {
        val binding = runCatching { activity.incomingContext() }.getOrNull() ?: return null
        // Refuses unless the action is an answer, the keyguard is locked, the activity's session
        // matches the action and the proof is valid at the current elapsed time.
        if (action.action != "answer" || !activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked ||
            !binding.session.matchesContext(action.account, action.session) ||
            !proof.valid(binding.origin, action.account, action.session, action.call, SystemClock.elapsedRealtime())
        ) return null
        // A grant that is already presented is never replaced.
        if (mutable.value != null) return null
        val value = UUID.randomUUID().toString()
        grant = LockedAnswerGrant(binding.origin, action, value, proof)
        return value
    }

    fun attach(activity: Activity, intent: Intent?) {
        val current = grant ?: return
        // An owner that attaches again reuses the published grant's nonce; otherwise the nonce
        // must come from the intent extra, and without either nothing happens.
        val nonce = mutable.value?.takeIf { owns(activity) }?.nonce ?: intent?.getStringExtra(EXTRA) ?: return
        val binding = runCatching { activity.incomingContext() }.getOrNull() ?: return
        if (!binding.session.matchesContext(current.action.account, current.action.session) ||
            !current.claim(
                nonce, binding.origin, current.action.account, current.action.session,
                SystemClock.elapsedRealtime(),
            )
        ) return
        // A new owner has not had show-when-locked applied yet.
        if (!owns(activity)) shownOwner.clear()
        owner = WeakReference(activity)
        mutable.value = current
        // Writing the nonce back lets a later attach with this intent find it, as a recreated
        // activity must.
        intent?.putExtra(EXTRA, nonce)
    }
    fun owns(activity: Activity?) = activity != null && owner.get() === activity

    /**
     * Non-owners are never restricted; the owner may act only as its grant permits, and with no
     * published grant null != false also lets it through.
     */
    fun permits(activity: Activity?, action: IncomingAction) =
        !owns(activity) || mutable.value?.permits(action) != false

    fun permitsCallTools(activity: Activity?, account: String?, call: String?): Boolean {
        // Unlike permits, an owner without a published grant is refused here.
        if (!owns(activity)) return true
        val current = mutable.value ?: return false
        return current.permitsCallTools(account, call) && runCatching {
            activity!!.incomingContext().session.matchesContext(current.action.account, current.action.session)
        }.getOrDefault(false)
    }

    fun showRestricted(activity: Activity, value: LockedAnswerGrant) {
        if (!owns(activity) || mutable.value !== value) return
        // If the owner's session no longer matches the grant, the locked presentation is closed
        // instead.
        if (!(runCatching {
                activity.incomingContext().session
                    .matchesContext(value.action.account, value.action.session)
            }.getOrDefault(false))
        ) {
            close(activity, value)
            return
        }
        if (shownOwner.get() !== activity) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
            shownOwner = WeakReference(activity)
        }
    }

    fun refresh(activity: Activity) {
        // Once the keyguard is gone, the locked presentation is torn down.
        if (owns(activity) && !activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked) clear(activity)
    }

    fun unlock(activity: Activity) {
        if (!owns(activity)) return
        activity.getSystemService(KeyguardManager::class.java)
            .requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                // Clears only after the keyguard is actually dismissed.
                override fun onDismissSucceeded() = clear(activity)
            })
    }

    internal fun clear(activity: Activity?) {
        if (!owns(activity)) return
        activity?.setShowWhenLocked(false)
        activity?.setTurnScreenOn(false)
        // Removing the extra stops a later attach from reclaiming this grant through the intent.
        activity?.intent?.removeExtra(EXTRA)
        mutable.value = null
        grant = null
        owner.clear()
        shownOwner.clear()
    }

    /**
     * Drops an armed grant whose handoff failed before any activity presented it; a presented
     * grant is closed only by its owner.
     */
    fun close() {
        if (mutable.value == null) grant = null
    }

    fun close(activity: Activity, value: LockedAnswerGrant) {
        if (!owns(activity) || mutable.value !== value) return
        activity.setShowWhenLocked(false)
        activity.setTurnScreenOn(false)
        // Moves the task behind others so the call screen leaves the lock screen.
        activity.moveTaskToBack(true)
        clear(activity)
    }

    fun detach(activity: Activity) {
        if (!owns(activity)) return
        // A configuration change keeps the grant for the recreated activity.
        if (activity.isChangingConfigurations) {
            // Only the window flags are dropped; owner and grant stay, and the recreated activity
            // must attach and run showRestricted again.
            activity.setShowWhenLocked(false)
            activity.setTurnScreenOn(false)
        }
        else clear(activity)
    }
}
