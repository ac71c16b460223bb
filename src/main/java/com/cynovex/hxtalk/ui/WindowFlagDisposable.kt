/*
 * Cleanup for a DisposableEffect that clears FLAG_SECURE from the activity's window on dispose; a
 * null activity or window does nothing.
 */
package com.cynovex.hxtalk.ui

import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

private class WindowFlagDisposable(
    private val activity: ComponentActivity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
