/*
 * Feeds every state of one session's flow to a CallStateCollector until collection ends.
 */
package com.cynovex.hxtalk.call

internal class CallStateWatcher(private val session: CallSession, private val service: VoiceCallService) {
    suspend fun run() {
        session.state.collect(CallStateCollector(service = service, session = session))
    }
}
