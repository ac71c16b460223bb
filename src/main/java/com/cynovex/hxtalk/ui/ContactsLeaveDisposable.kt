/*
 * Ends a Compose effect by removing its lifecycle observer first, so no further events reach it,
 * and then leaving the account's contacts.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cynovex.hxtalk.account.AccountViewModel

internal class ContactsLeaveDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val account: AccountViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        account.contacts.leave()
    }
}
