/*
 * Adapts CallViewModel.setMicrophoneEnabled into a plain Boolean callback, passing each value on
 * unchanged.
 */
package com.cynovex.hxtalk.ui

internal class SetMicrophoneEnabledReference(
    private val viewModel: CallViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setMicrophoneEnabled(enabled)
    }
}
