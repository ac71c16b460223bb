/*
 * Runs the unregister callback the shared reference holds at disposal time, so later assignments
 * count; a null reference does nothing.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class UnregisterDisposable(private val unregister: Ref.ObjectRef<(() -> Unit)?>) : DisposableEffectResult {
    override fun dispose() {
        unregister.element?.invoke()
    }
}
