/*
 * Links the one bound PcmSttUpload to UI state. bind makes an upload the owner and resets the
 * state. After that, only that same instance can publish or unbind, so an upload that has been
 * replaced cannot overwrite the UI.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SttUploadStore {
    /**
     * Volatile so that an owner change made on one thread is seen by the others.
     */
    @Volatile private var owner: PcmSttUpload? = null
    private val mutable = MutableStateFlow(SttUploadUi()); val state: StateFlow<SttUploadUi> = mutable.asStateFlow()
    fun bind(value: PcmSttUpload) { owner = value; mutable.value = SttUploadUi() }
    fun unbind(value: PcmSttUpload) { if (owner === value) { owner = null; mutable.value = SttUploadUi() } }
    /**
     * Passed on to the current owner, and ignored when no upload is bound.
     */
    fun enable(value: Boolean) { owner?.enable(value) }
    /**
     * Leaving out metrics keeps the last published values.
     */
    fun publish(value: PcmSttUpload, enabled: Boolean, status: String, metrics: PcmTransportMetrics = state.value.metrics) { if (owner === value) mutable.value = SttUploadUi(enabled, status, metrics) }
}
