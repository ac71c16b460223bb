/*
 * Clears the window's secure flag on disposal, allowing screenshots and recording again; nothing
 * happens without an activity or window.
 */
package com.cynovex.hxtalk.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class WindowSecureDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
