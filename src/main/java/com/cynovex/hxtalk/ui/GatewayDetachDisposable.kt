/*
 * Clears up a Compose effect around the phone gateway: the lifecycle observer is always removed,
 * and the gateway is detached from the activity only when both exist.
 */
package com.cynovex.hxtalk.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cynovex.hxtalk.account.AndroidFirebasePhoneGateway

internal class GatewayDetachDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activity: Activity?,
    private val gateway: AndroidFirebasePhoneGateway?,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        activity?.let { gateway?.detach(it) }
    }
}
