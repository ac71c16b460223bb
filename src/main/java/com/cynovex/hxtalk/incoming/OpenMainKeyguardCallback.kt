/*
 * Handles the result of a keyguard dismiss request. On success it resumes the launch through
 * startLaunch with the same arguments. On cancel or error it clears opening and reports the block.
 */
package com.cynovex.hxtalk.incoming

import android.app.KeyguardManager
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.O)
internal class OpenMainKeyguardCallback(
    private val activity: IncomingCallActivity,
    private val entered: IncomingIntent,
    private val onBlocked: () -> Unit,
    private val action: IncomingAction,
    private val onOpened: () -> Unit,
) : KeyguardManager.KeyguardDismissCallback() {
    override fun onDismissSucceeded() {
        // A finishing or destroyed activity skips the launch and leaves opening unchanged.
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.startLaunch(entered, onBlocked, action, onOpened)
        }
    }

    override fun onDismissCancelled() {
        activity.opening = false
        onBlocked()
    }

    override fun onDismissError() {
        activity.opening = false
        onBlocked()
    }
}
