/*
 * Refreshes the client's audio device map and route list from a device-list update, lets the
 * session's routing pick a route to switch to, and selects that device. Updates from a replaced
 * session are ignored.
 */
package com.cynovex.hxtalk.call

import com.twilio.audioswitch.AudioDevice

import kotlinx.coroutines.flow.update

internal suspend fun updateAudioDevices(
    client: LiveKitCallClient,
    session: LiveKitCallClient.Session,
    available: List<AudioDevice>,
    selected: AudioDevice?,
) {
    if (client.session != session) return
    client.audioDevices = available.associateBy(client::deviceId)
    val routes = available.map { AudioRoute(client.deviceId(it), with(client) { it.deviceKind() }) }
    val selectedId = selected?.let(client::deviceId)
    // There is no automatic switch while audio is interrupted, because routing does not see the
    // list then.
    val action = if (session.availability.interrupted) null else session.routing.observe(routes, selectedId)
    client.mutableState.update { it.copy(audioRoutes = routes, selectedAudioRoute = selectedId, automaticAudio = session.routing.automatic) }
    action?.let { routeId ->
        client.audioDevices[routeId]?.let { device ->
            try {
                session.audio.selectDevice(device)
            } catch (e: Exception) {
                client.mutableState.update { it.copy(error = CallError.AUDIO) }
            }
        }
    }
}
