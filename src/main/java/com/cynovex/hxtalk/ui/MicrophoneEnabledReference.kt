/*
 * Wraps a CallViewModel as a one-argument function reference whose invoke forwards the Boolean to
 * setMicrophoneEnabled.
 */
package com.cynovex.hxtalk.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class MicrophoneEnabledReference(
    viewModel: CallViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    CallViewModel::class.java,
    "setMicrophoneEnabled",
    "setMicrophoneEnabled(Z)V",
    0,
),
    (Boolean) -> Any? {
    override fun invoke(enabled: Boolean) {
        (receiver as CallViewModel).setMicrophoneEnabled(enabled)
    }
}
