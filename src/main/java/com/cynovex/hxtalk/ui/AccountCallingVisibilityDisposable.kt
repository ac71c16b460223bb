/*
 * Tears down a Compose effect's calling setup: the lifecycle observer is removed, then calling is
 * marked not visible unless no calling object was given.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cynovex.hxtalk.account.AccountCalling

internal class AccountCallingVisibilityDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val accountCalls: AccountCalling?,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        accountCalls?.visible(false)
    }
}
