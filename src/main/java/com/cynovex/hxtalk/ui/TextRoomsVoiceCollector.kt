/*
 * For each call state emitted, passes on only whether it has a session, as the speech controller's
 * voice-call flag.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.conversations.RoomTtsController
import kotlinx.coroutines.flow.FlowCollector

private class TextRoomsVoiceCollector(private val tts: RoomTtsController) : FlowCollector<CallState> {
    override suspend fun emit(value: CallState) {
        tts.voiceCall(value.hasSession)
    }
}
