/*
 * Tears down a Compose effect around test calling: the lifecycle observer is removed, then the
 * calling object is marked not visible.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cynovex.hxtalk.phase3.TestCalling

internal class TestCallingVisibilityDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val legacy: TestCalling,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        legacy.visible(false)
    }
}
