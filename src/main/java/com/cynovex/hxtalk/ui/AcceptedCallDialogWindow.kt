/*
 * Lets a dialog show over the lock screen when LockedCallUi owns the current activity, by adding
 * FLAG_SHOW_WHEN_LOCKED to the dialog window while this composable stays composed.
 */
package com.cynovex.hxtalk.ui

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import com.cynovex.hxtalk.incoming.LockedCallUi

@Composable
fun AcceptedCallDialogWindow() {
    val view = LocalView.current
    val activity = LocalActivity.current
    val acceptedAboveLock = LockedCallUi.owns(activity)
    // Null when this composable is not hosted in a dialog window, and then no flag is touched.
    val dialog = (view.parent as? DialogWindowProvider)?.window
    // A change of window or ownership disposes the old effect, clearing its flag, before
    // re-checking.
    DisposableEffect(dialog, acceptedAboveLock) {
        val flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        // Only a flag added here is cleared again on dispose.
        val controlled = acceptedAboveLock &&
            dialog != null &&
            (dialog.attributes.flags and flag) == 0
        if (controlled && dialog != null) {
            dialog.addFlags(flag)
        }
        onDispose {
            if (controlled && dialog != null) {
                dialog.clearFlags(flag)
            }
        }
    }
}
