/*
 * UI snapshot whose defaults are disabled, a starting status and zeroed metrics.
 */
package com.cynovex.hxtalk.call

data class SttUploadUi(val enabled: Boolean = false, val status: String = "Transport nije uključen", val metrics: PcmTransportMetrics = PcmTransportMetrics(0, 0, 0, 0, 0))
