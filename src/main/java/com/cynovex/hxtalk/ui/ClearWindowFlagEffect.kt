/*
 * Compose DisposableEffect result that clears FLAG_SECURE from the activity's window on dispose; a
 * null activity or window does nothing.
 */
package com.cynovex.hxtalk.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearWindowFlagEffect(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
