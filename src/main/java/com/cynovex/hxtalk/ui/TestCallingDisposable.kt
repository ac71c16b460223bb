/*
 * Cleanup returned from a DisposableEffect: on dispose it first removes the lifecycle observer so
 * it gets no further events, then calls visible(false) on the TestCalling.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.cynovex.hxtalk.phase3.TestCalling

private class TestCallingDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val calling: TestCalling,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        calling.visible(false)
    }
}
