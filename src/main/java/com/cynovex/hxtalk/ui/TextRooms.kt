/*
 * Keeps one TextRoomController per user for the whole process, built on the first get and reused
 * afterwards, so later contexts are ignored for that user. Each controller gets voice choices kept
 * in a private preferences file, an HTTPS room API on the test calling session, and a main-thread
 * scope in which a coroutine reports every change of the session or call runtime state.
 */
package com.cynovex.hxtalk.ui

import android.content.Context
import android.os.SystemClock
import com.cynovex.hxtalk.call.CallRuntime
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.conversations.HttpsTextRoomApi
import com.cynovex.hxtalk.conversations.MockTranscriptCall
import com.cynovex.hxtalk.conversations.RoomVoiceChoices
import com.cynovex.hxtalk.conversations.TextRoomController
import com.cynovex.hxtalk.phase3.TestCalling
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal object TextRooms {
    private val controllers = mutableMapOf<String, TextRoomController>()

    fun get(context: Context, user: String): TextRoomController = controllers.getOrPut(user) {
        // The key "preferred" is stored as voice_<user> and any other key k as
        // tts_room_voice_<user>_k, so each user's choices stay apart in one file.
        val preferences = context.applicationContext.getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE)
        // Writes use commit so that a failed write throws instead of passing silently.
        val choices = RoomVoiceChoices(read = { key -> preferences.getString(if (key == "preferred") "voice_$user" else "tts_room_voice_${user}_$key", null) }, write = { key, value -> check(preferences.edit().putString(if (key == "preferred") "voice_$user" else "tts_room_voice_${user}_$key", value).commit()) })
        val mockSession = TestCalling.get(context.applicationContext)
        val mockCallRuntime = CallRuntime.get(context.applicationContext)
        // SupervisorJob keeps one failed child from cancelling the rest; nothing here ever cancels
        // this scope.
        val backgroundContinuation = SupervisorJob() + Dispatchers.Main.immediate
        val backgroundScope = CoroutineScope(backgroundContinuation)
        val controller = TextRoomController(
            user = user,
            api = HttpsTextRoomApi(mockSession),
            scope = backgroundScope,
            now = SystemClock::elapsedRealtime,
            voiceChoices = choices,
            mockCall = {
                val mockState = mockSession.state.value
                val call = mockState.call
                if (mockState.user == user && mockState.online && call?.status == "active" &&
                    mockCallRuntime.state.value.status == ConnectionStatus.CONNECTED) {
                    // A call is returned only when the session is this user's and online, its call
                    // is "active" and the runtime is CONNECTED; the participants are caller and
                    // callee.
                    MockTranscriptCall(call.id, setOf(call.caller, call.callee))
                } else {
                    null
                }
            },
        )
        // Tell the controller whenever the calling session or the call runtime changes.
        backgroundScope.launch {
            combine(mockSession.state, mockCallRuntime.state) { _, _ -> }
                .collect { controller.mockCallChanged() }
        }
        controller
    }
}
