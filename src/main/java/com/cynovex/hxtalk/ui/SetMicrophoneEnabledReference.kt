package com.cynovex.hxtalk.ui

/**
 * Forwards each toggle to setMicrophoneEnabled on the held view model, nothing more.
 */
private class SetMicrophoneEnabledReference(
    private val viewModel: CallViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setMicrophoneEnabled(enabled)
    }
}
