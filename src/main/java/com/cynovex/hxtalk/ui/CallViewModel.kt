/*
 * Exposes call state and call controls to the UI by delegating to the CallRuntime that
 * CallRuntime.get returns for the application. connectAuthorized first asks a RoomAccessApi for
 * staging access, then starts the runtime with the returned server URL and participant token.
 * connect starts it directly with credentials the caller already has.
 */
package com.cynovex.hxtalk.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import com.cynovex.hxtalk.call.CallRuntime
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.RoomAccessApi
import com.cynovex.hxtalk.call.StagingRoomRequest
import kotlinx.coroutines.flow.StateFlow

class CallViewModel(application: Application) : AndroidViewModel(application) {
    private val runtime = CallRuntime.get(application)
    val state: StateFlow<CallState> = runtime.state

    suspend fun connectAuthorized(activity: ComponentActivity, api: RoomAccessApi, request: StagingRoomRequest) {
        // Returns before requesting access while a session exists, so repeated calls fetch no new
        // token; connect has no such check.
        if (state.value.hasSession) return
        val access = api.requestStagingAccess(request)
        runtime.start(activity, access.serverUrl, access.participantToken)
    }

    fun connect(activity: ComponentActivity, serverUrl: String, token: String) {
        runtime.start(activity, serverUrl, token)
    }

    fun toggleMicrophone() = runtime.toggleMicrophone()

    fun setMicrophoneEnabled(enabled: Boolean) = runtime.setMicrophoneEnabled(enabled)

    fun setCreditPublicationPaused(paused: Boolean) = runtime.setCreditPublicationPaused(paused)

    fun setRemoteAudioMuted(muted: Boolean) = runtime.setRemoteAudioMuted(muted)

    fun resumeAudio() = runtime.resumeAudio()

    fun selectAudioRoute(id: String?) = runtime.selectAudioRoute(id)

    fun disconnect() = runtime.disconnect()
}
