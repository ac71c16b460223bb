/*
 * Forwards each state of a call session to the service while that session is still current, then
 * publishes it and either refreshes the notification or finishes the call. An error that the
 * managed call can recover from is shown as reconnecting instead.
 */
package com.cynovex.hxtalk.call

import android.app.NotificationManager
import kotlinx.coroutines.flow.FlowCollector

internal class CallStateCollector(
    private val service: VoiceCallService,
    private val session: CallSession
) : FlowCollector<CallState> {
    override suspend fun emit(next: CallState) {
        if (service.session !== session || next.status == ConnectionStatus.IDLE) return
        val manager = service.managed
        // recoverMedia is only asked when the state is an error that carries one, and a null
        // manager counts as not recovering.
        val recovering = next.status == ConnectionStatus.ERROR &&
            next.error != null && manager?.recoverMedia(next.error) == true
        val publishedState = if (recovering) {
            next.copy(status = ConnectionStatus.RECONNECTING, mediaConnected = false)
        } else next
        service.runtime.publish(publishedState)
        service.proximityScreen?.update(publishedState)
        if (next.status == ConnectionStatus.CONNECTED) service.managed?.mediaConnected()
        if (next.status == ConnectionStatus.ERROR && !recovering) {
            service.finishCall(next)
        } else {
            service.getSystemService(NotificationManager::class.java)
                .notify(1201, service.notification(publishedState))
        }
    }
}
