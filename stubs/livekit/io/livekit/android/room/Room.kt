// Stand-in for io.livekit.android.room.Room (LiveKit Android SDK): signalling only, no media. connect
// opens an okhttp websocket to "$url/rtc?access_token=$token" at the stub server (a refused token
// fails the upgrade) and keeps the room's participants, mute and speaking state from its JSON frames:
// join, participant_connected, participant_disconnected, track_muted, active_speakers, leave. The
// client sends mute, speaking and leave.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.FlowObservable
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Room internal constructor(
    internal val context: Context,
    private val audioHandler: AudioHandler?,
) : FlowObservable() {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var name: String? = null
        private set

    var sid: String? by flowDelegate(null)
        private set

    @Volatile
    var state = State.DISCONNECTED
        private set

    val localParticipant = LocalParticipant(this)

    @Volatile
    var remoteParticipants: Map<String, RemoteParticipant> = emptyMap()
        private set

    private val mutableEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = mutableEvents.asSharedFlow()
    }

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    internal var microphoneMuted = false
        private set

    @Volatile
    private var speakerMuted = false

    /**
     * Only options.audio is read. rtcConfig and video change nothing because no peer connection is
     * opened, unlike the SDK, which applies them.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        check(state == State.DISCONNECTED) { "Room is already connected" }
        state = State.CONNECTING
        val joined = CompletableDeferred<Unit>()
        audioHandler?.start()
        val request = Request.Builder().url("${url.trimEnd('/')}/rtc?access_token=$token").build()
        // Frames wait for the assignment, so the first one already sees this socket as current.
        val opened = synchronized(this) { client.newWebSocket(request, Signal(joined)).also { socket = it } }
        try {
            joined.await()
        } catch (error: CancellationException) {
            close(opened, DisconnectReason.CLIENT_INITIATED, null, false)
            throw error
        } catch (error: Exception) {
            close(opened, DisconnectReason.JOIN_FAILURE, null, false)
            emit(RoomEvent.FailedToConnect(this, error))
            throw error
        }
        if (options.audio) localParticipant.setMicrophoneEnabled(true)
    }

    fun setMicrophoneMute(muted: Boolean) {
        microphoneMuted = muted
    }

    /**
     * The flag is only stored and nothing reads it, so no playback is silenced, unlike the SDK,
     * which mutes the received audio.
     */
    fun setSpeakerMute(muted: Boolean) {
        speakerMuted = muted
    }

    /** Tells the server that this participant leaves, then closes the connection. */
    fun disconnect() {
        val current = socket ?: return
        send("leave")
        close(current, DisconnectReason.CLIENT_INITIATED, null, true)
    }

    fun release() {
        disconnect()
    }

    /** No peer connection is opened, so each report holds no stats. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000.0, emptyMap()))
    }

    /**
     * Like the publisher report, this report is empty, unlike the SDK, which fills it with the
     * subscriber connection's stats.
     */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000.0, emptyMap()))
    }

    internal fun emit(event: RoomEvent) {
        mutableEvents.tryEmit(event)
    }

    internal fun send(type: String, key: String? = null, value: Boolean = false): Boolean {
        val frame = JSONObject().put("type", type)
        if (key != null) frame.put(key, value)
        return socket?.send(frame.toString()) == true
    }

    /** Ends this connection once; a closing that was already replaced changes nothing. */
    private fun close(closing: WebSocket, reason: DisconnectReason, error: Exception?, announce: Boolean) {
        synchronized(this) {
            if (socket !== closing) return
            socket = null
            state = State.DISCONNECTED
        }
        closing.close(1000, null)
        audioHandler?.stop()
        localParticipant.reset()
        remoteParticipants = emptyMap()
        if (announce) emit(RoomEvent.Disconnected(this, error, reason))
    }

    private inner class Signal(private val joined: CompletableDeferred<Unit>) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (synchronized(this@Room) { socket } !== webSocket) return
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (frame.optString("type")) {
                "join" -> join(frame)
                "participant_connected" -> frame.optJSONObject("participant")?.let { arrived(it, true) }
                "participant_disconnected" -> left(frame.optString("identity"))
                "track_muted" -> muted(frame.optString("identity"), frame.optBoolean("muted"))
                "active_speakers" -> {
                    val list = frame.optJSONArray("identities")
                    val speakers = (0 until (list?.length() ?: 0)).map { list!!.optString(it) }.toSet()
                    localParticipant.isSpeaking = localParticipant.identity in speakers
                    remoteParticipants.values.forEach { it.isSpeaking = it.identity in speakers }
                }
                "leave" -> close(webSocket, reason(frame.optString("reason")), null, true)
            }
        }

        private fun join(frame: JSONObject) {
            name = frame.optString("room")
            localParticipant.identity = frame.optString("identity")
            localParticipant.name = frame.optString("name").ifEmpty { null }
            val list = frame.optJSONArray("participants")
            for (i in 0 until (list?.length() ?: 0)) arrived(list!!.getJSONObject(i), false)
            // The contract names no session id, so the room's name stands for it.
            sid = name
            state = State.CONNECTED
            joined.complete(Unit)
            emit(RoomEvent.Connected(this@Room))
        }

        private fun arrived(json: JSONObject, announce: Boolean) {
            val identity = json.optString("identity")
            if (identity.isEmpty() || identity == localParticipant.identity || identity in remoteParticipants) return
            val participant = RemoteParticipant(identity, json.optString("name").ifEmpty { null })
            val publication = participant.publishMicrophone(json.optBoolean("muted"))
            remoteParticipants = remoteParticipants + (identity to participant)
            if (announce) emit(RoomEvent.ParticipantConnected(this@Room, participant))
            emit(RoomEvent.TrackPublished(this@Room, publication, participant))
            // The track counts as subscribed as soon as the participant is added, with no audio
            // behind it, unlike the SDK, which subscribes once media arrives.
            emit(RoomEvent.TrackSubscribed(this@Room, publication.track!!, publication, participant))
        }

        private fun left(identity: String) {
            val participant = remoteParticipants[identity] ?: return
            remoteParticipants = remoteParticipants - identity
            participant.trackPublications.values.forEach { emit(RoomEvent.TrackUnpublished(this@Room, it, participant)) }
            emit(RoomEvent.ParticipantDisconnected(this@Room, participant))
        }

        private fun muted(identity: String, muted: Boolean) {
            val participant = remoteParticipants[identity] ?: return
            val publication = participant.trackPublications.values.firstOrNull() ?: return
            if (publication.muted == muted) return
            publication.muted = muted
            participant.isMicrophoneEnabled = !muted
            emit(
                if (muted) RoomEvent.TrackMuted(this@Room, publication, participant)
                else RoomEvent.TrackUnmuted(this@Room, publication, participant),
            )
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onFailure(webSocket, IOException("Signal closed: $code $reason"), null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val error = if (response != null && !response.isSuccessful) {
                IOException("Signal refused: HTTP ${response.code}", t)
            } else {
                t as? Exception ?: IOException(t)
            }
            if (!joined.isCompleted) {
                joined.completeExceptionally(error)
            } else {
                // A signal that drops after the join ends the room at once, unlike the SDK, which
                // first tries to reconnect.
                close(webSocket, DisconnectReason.UNKNOWN_REASON, error, true)
            }
        }
    }

    private companion object {
        val client: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()

        fun reason(value: String) =
            DisconnectReason.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: DisconnectReason.UNKNOWN_REASON
    }
}
