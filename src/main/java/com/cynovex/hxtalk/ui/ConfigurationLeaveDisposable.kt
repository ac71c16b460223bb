/*
 * On disposal the controller leaves unless the activity is only being recreated for a
 * configuration change; a null activity still leaves.
 */
package com.cynovex.hxtalk.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.cynovex.hxtalk.account.AccountController

internal class ConfigurationLeaveDisposable(
    private val activity: Activity?,
    private val controller: AccountController,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity?.isChangingConfigurations != true) controller.leave()
    }
}
