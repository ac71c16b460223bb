/*
 * Drives a single voice call on the LiveKit Android SDK and publishes its progress as a CallState
 * flow. connect validates input, builds an audio-switch handler and a focus-aware audio handler,
 * creates the room and stores it as the current Session. It then starts observers and, under a 30
 * second timeout, joins, waits for a remote participant and optionally enables the microphone.
 * Callbacks, event collectors and steps after a suspension compare their captured Session with the
 * current session and do nothing once they differ, so clearing the field in releaseSession
 * silences stale work. Microphone, speaker and signaling conditions live in one
 * CallAudioAvailability shared by all sessions, and applyAudioAvailability pushes them to the room
 * and the state.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.media.AudioManager
import android.os.Looper

import com.cynovex.hxtalk.BuildConfig
import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.util.flow

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Holds at most one Session at a time; connect returns at once while state reports a session, so
 * disconnect or fail must end the current call first.
 */
internal class LiveKitCallClient(
    context: Context,
) : CallClient {
    private val appContext = context.applicationContext
    /**
     * Main.immediate runs launched work in place when already on the main thread; SupervisorJob
     * keeps one failing collector from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only writer of the published state; state below is its read-only view.
     */
    internal val mutableState = MutableStateFlow(CallState())

    override val state: StateFlow<CallState> = mutableState.asStateFlow()

    /**
     * The live call, or null when idle; it is set before the room connects so the observers
     * started in connect already match it, and releaseSession clears it before any teardown.
     */
    internal var session: Session? = null
    /**
     * Current audio devices keyed by deviceId, rebuilt on each device-change callback;
     * selectAudioRoute only accepts ids found here.
     */
    internal var audioDevices: Map<String, AudioDevice> = emptyMap()
    /**
     * Handed to every Session this client creates and not reset on release; connect sets its focus
     * and remote-mute values afresh for each call.
     */
    private val availability = CallAudioAvailability()
    private val routing = CallAudioRouteController()
    /**
     * Volume for each remote audio track, kept within 0.0..1.0 and reset to 1.0 when a session is
     * released.
     */
    internal var remoteAudioGain = 1.0

    /**
     * Connects with both initial callbacks answering false, so the microphone is not enabled and
     * remote audio starts unmuted.
     */
    override suspend fun connect(serverUrl: String, token: String) = connect(serverUrl, token) { false }

    override suspend fun connect(
        serverUrl: String,
        token: String,
        initialMicrophone: () -> Boolean,
    ) = connect(serverUrl, token, initialMicrophone) { false }

    override suspend fun connect(
        serverUrl: String,
        token: String,
        initialMicrophone: () -> Boolean,
        initialRemoteMute: () -> Boolean,
    ) {
        // A repeat call while a session exists is ignored and the first attempt keeps running.
        if (state.value.hasSession) return
        // An invalid URL or token ends here in the ERROR state before any SDK object is created.
        ConnectionInput.validate(serverUrl, token)?.let {
            mutableState.value = CallState(status = ConnectionStatus.ERROR, error = it)
            return
        }

        mutableState.value = CallState(status = ConnectionStatus.CONNECTING)
        CallDiagnostics.connecting()
        // The session created by this attempt, so the catch blocks end only that one; it stays
        // null if creation throws, and fail(null, ...) then acts only while session is also null.
        var connecting: Session? = null
        try {
            // Device priority is Bluetooth headset, wired headset, earpiece, then speakerphone;
            // audio focus is not managed by the switch handler but reported through
            // AndroidCallAudioHandler.
            val audio = AudioSwitchHandler(appContext).apply {
                loggingEnabled = false
                manageAudioFocus = false
                audioMode = AudioManager.MODE_IN_COMMUNICATION
                preferredDeviceList = listOf(
                    AudioDevice.BluetoothHeadset::class.java,
                    AudioDevice.WiredHeadset::class.java,
                    AudioDevice.Earpiece::class.java,
                    AudioDevice.Speakerphone::class.java,
                )
            }

            // Filled in once the Session exists; focus callbacks that arrive earlier find it null
            // and are dropped.
            var callSession: Session? = null
            // Each call starts from the transient-loss focus state until the handler reports focus
            // as allowed.
            availability.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            // The focus callback passes dispatchCallFocus whether it runs on the main looper, a
            // way to post the update into scope, and a check that active is still the current
            // session; the update resumes routing only on allowed focus, records gain or transient
            // loss, republishes availability and exposes retryRequired as audioResumeRequired.
            val audioHandler = AndroidCallAudioHandler(appContext, audio, { focus ->
                callSession?.let { active ->
                    dispatchCallFocus(
                        Looper.myLooper() == Looper.getMainLooper(),
                        { update -> scope.launch { update() } },
                        { session == active },
                    ) {
                        if (focus.allowed) active.routing.resume()
                        active.availability.focus(
                            if (focus.allowed) AudioManager.AUDIOFOCUS_GAIN else AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        )
                        applyAudioAvailability(active)
                        mutableState.update { it.copy(audioResumeRequired = focus.retryRequired) }
                    }
                }
            }) { change -> callSession?.diagnostics?.focus(change) }

            CallDiagnostics.progress("SDK_CREATE_START")
            // The custom audio handler reaches the SDK through LiveKitOverrides.
            val room = LiveKit.create(
                appContext,
                overrides = LiveKitOverrides(
                    audioOptions = AudioOptions(audioHandler = audioHandler),
                ),
            )
            CallDiagnostics.progress("SDK_CREATED", room.name)
            val created = Session(room, audio, audioHandler)
            callSession = created
            // These lateinit fields must be set here, before observe or any focus callback reads
            // them.
            created.availability = availability
            created.routing = routing
            routing.resume()
            created.availability.remoteMuted(initialRemoteMute())
            // Mute flags reach the room before it connects, so it starts from the combined
            // availability values rather than its own defaults.
            room.setSpeakerMute(created.availability.speakerMuted)
            room.setMicrophoneMute(created.availability.microphoneMuted)
            connecting = created
            // Published as current before observe, because each collector returns early while
            // session differs from its own Session.
            session = created
            created.diagnostics = CallDiagnostics.attach(appContext, room, audio, state)
            observe(created)

            var initiallyPublished = false
            // The 30 second limit covers signaling connect, waiting for a remote participant and
            // the initial microphone enable; running over raises TimeoutCancellationException,
            // reported as CallError.TIMEOUT.
            withTimeout(CALL_TIMEOUT_MILLIS) {
                CallDiagnostics.progress("CONNECT_START", room.name)
                room.connect(serverUrl, token)
                CallDiagnostics.progress("CONNECTED", room.name)
                // Waits until a remote participant is present in the room.
                if (room.remoteParticipants.isNotEmpty()) created.connected.complete(Unit)
                // Completed above when someone is already present, otherwise by the first
                // ParticipantConnected event in observe; releaseSession cancels it, which makes
                // this await throw.
                created.connected.await()
                if (initialMicrophone()) {
                    CallDiagnostics.progress("MIC_ENABLE_REQUESTED", room.name)
                    // A false result becomes InitialMicrophoneFailure so it lands in the
                    // MICROPHONE branch below.
                    if (!room.localParticipant.setMicrophoneEnabled(true)) throw InitialMicrophoneFailure()
                    initiallyPublished = true
                }
                audioHandler.resume()
            }
            // A disconnect or failure during the wait already replaced or cleared the session, and
            // its state is left untouched.
            if (session != created) return
            // From here on the microphone collector reacts to track events.
            created.initialReady = true
            if (room.localParticipant.isMicrophoneEnabled) {
                CallDiagnostics.progress("MIC_ENABLE_CONFIRMED", room.name)
            }
            // participantCount adds one for the local participant, so one remote peer gives 2.
            mutableState.update {
                it.copy(
                    status = ConnectionStatus.CONNECTED,
                    mediaConnected = true,
                    roomName = room.name,
                    participantCount = room.remoteParticipants.size + 1,
                    microphoneEnabled = created.availability.microphoneEnabled(room.localParticipant.isMicrophoneEnabled),
                    microphoneBusy = false,
                    remoteAudioMuted = created.availability.remoteMuted,
                    audioInterrupted = created.availability.interrupted,
                    signalingInterrupted = !created.availability.signalingAvailable,
                )
            }
            CallDiagnostics.progress("MEDIA_READY", room.name)
        } catch (error: InitialMicrophoneFailure) {
            fail(connecting, CallError.MICROPHONE, error)
        } catch (error: SecurityException) {
            fail(connecting, CallError.MICROPHONE, error)
        } catch (error: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this branch must stay
            // ahead of the general cancellation branch.
            fail(connecting, CallError.TIMEOUT, error)
        } catch (error: CancellationException) {
            // Real cancellation tears down this attempt's session and is rethrown so the caller
            // still cancels; if releaseSession already ran and cancelled connected, session no
            // longer matches and only the rethrow happens.
            if (session == connecting) disconnect()
            throw error
        } catch (error: Exception) {
            // Any other error, including SDK connect failures, is reported as
            // CallError.CONNECTION.
            fail(connecting, CallError.CONNECTION, error)
        }
    }

    /**
     * UNDISPATCHED makes each collector run up to its first suspension before observe returns,
     * ahead of room.connect in connect.
     */
    private fun observe(current: Session) {
        // Logs JOIN_METADATA once per session, on the first ParticipantConnected.
        current.joinMetadataEvents = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            current.room.events.collect { event ->
                if (event !is RoomEvent.ParticipantConnected || current.joinMetadataLogged || session != current) {
                    return@collect
                }
                current.joinMetadataLogged = true
                CallDiagnostics.progress("JOIN_METADATA", current.room.name)
            }
        }
        // The route diagnostic is recorded at once, while the state change is posted to scope and
        // re-checks the session there, since the posted block may run after release.
        val listener: (List<AudioDevice>, AudioDevice?) -> Unit = { devices, selected ->
            current.diagnostics?.routeChanged(selected?.deviceKind())
            scope.launch {
                if (session != current) return@launch
                // Devices with the same class and name share an id, and associateBy keeps the last
                // of them.
                audioDevices = devices.associateBy(::deviceId)
                mutableState.update {
                    it.copy(
                        audioRoutes = devices.map { device ->
                            AudioRoute(id = deviceId(device), kind = device.deviceKind())
                        },
                        selectedAudioRoute = selected?.let(::deviceId),
                    )
                }
            }
        }
        current.audioListener = listener
        current.audio.registerAudioDeviceChangeListener(listener)
        // Ignored until initialReady, so during connect the microphone state comes only from
        // connect itself; afterwards any track mute, unmute, publish or unpublish event, local or
        // remote, re-reads the local microphone flag.
        current.microphoneEvents = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            current.room.events.collect { event ->
                if (session != current || !current.initialReady) return@collect
                when (event) {
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted,
                    is RoomEvent.TrackPublished,
                    is RoomEvent.TrackUnpublished -> mutableState.update {
                        it.copy(
                            microphoneEnabled = current.availability.microphoneEnabled(
                                current.room.localParticipant.isMicrophoneEnabled
                            ),
                        )
                    }
                    else -> Unit
                }
            }
        }
        // Keeps participantCount current, reapplies the gain to newly subscribed tracks, and turns
        // a room Disconnected event into a CONNECTION failure that releases the session.
        current.events = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            current.room.events.collect { event ->
                if (session != current) return@collect
                when (event) {
                    is RoomEvent.ParticipantConnected -> {
                        // complete does nothing after the first time, so later joins only update
                        // the count.
                        current.connected.complete(Unit)
                        mutableState.update { it.copy(participantCount = current.room.remoteParticipants.size + 1) }
                    }
                    is RoomEvent.ParticipantDisconnected ->
                        mutableState.update { it.copy(participantCount = current.room.remoteParticipants.size + 1) }
                    is RoomEvent.TrackSubscribed -> applyRemoteAudioGain(current)
                    is RoomEvent.Disconnected -> fail(current, CallError.CONNECTION, event.error)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Does nothing without a session or when CallInteractionPolicy refuses; otherwise it marks the
     * microphone busy, asks the SDK within 15 seconds, and checks the session again after that
     * suspension because it may have been released meanwhile.
     */
    override suspend fun setMicrophoneEnabled(enabled: Boolean) {
        val current = session ?: return
        if (!CallInteractionPolicy.canChangeMicrophone(state.value)) return
        mutableState.update { it.copy(microphoneBusy = true, error = null) }
        CallDiagnostics.progress(if (enabled) "MIC_ENABLE_REQUESTED" else "MIC_DISABLE_REQUESTED", current.room.name)
        try {
            val succeeded = withTimeout(MICROPHONE_TIMEOUT_MILLIS) {
                current.room.localParticipant.setMicrophoneEnabled(enabled)
            }
            if (session == current) {
                // A false result records a microphone failure in availability, which
                // applyAudioAvailability pushes to the room mute and the state.
                current.availability.microphoneFailure(!succeeded)
                applyAudioAvailability(current)
            }
            if (succeeded && session == current) {
                CallDiagnostics.progress(if (enabled) "MIC_ENABLE_CONFIRMED" else "MIC_DISABLE_CONFIRMED", current.room.name)
            }
            if (session == current) {
                mutableState.update {
                    it.copy(
                        microphoneEnabled = current.availability.microphoneEnabled(current.room.localParticipant.isMicrophoneEnabled),
                        microphoneBusy = false,
                        error = if (succeeded) null else CallError.MICROPHONE,
                    )
                }
            }
        } catch (error: CancellationException) {
            // Busy is cleared on any cancellation; only a timeout counts as a failed microphone,
            // and other cancellations are rethrown.
            if (session == current) mutableState.update { it.copy(microphoneBusy = false) }
            if (error !is TimeoutCancellationException) throw error
            microphoneUnavailable(current)
        } catch (error: Exception) {
            microphoneUnavailable(current)
        }
    }

    /**
     * Marks the microphone failed for the current session only and reports it off with
     * CallError.MICROPHONE.
     */
    private fun microphoneUnavailable(current: Session) {
        if (session != current) return
        current.availability.microphoneFailure(true)
        applyAudioAvailability(current)
        mutableState.update {
            it.copy(microphoneEnabled = false, microphoneBusy = false, error = CallError.MICROPHONE)
        }
    }

    /**
     * Called after focus, signaling and microphone changes; copies availability's combined mute
     * flags to the room and its fields to state, then logs paused or available audio.
     */
    internal fun applyAudioAvailability(current: Session) {
        if (session != current) return
        current.room.setMicrophoneMute(current.availability.microphoneMuted)
        current.room.setSpeakerMute(current.availability.speakerMuted)
        mutableState.update {
            it.copy(
                microphoneEnabled = current.availability.microphoneEnabled(current.room.localParticipant.isMicrophoneEnabled),
                remoteAudioMuted = current.availability.remoteMuted,
                audioInterrupted = current.availability.interrupted,
                signalingInterrupted = !current.availability.signalingAvailable,
            )
        }
        CallDiagnostics.progress(
            if (current.availability.interrupted) "AUDIO_PAUSED" else "AUDIO_AVAILABLE",
            current.room.name,
        )
    }

    /**
     * The room's speaker mute uses availability's combined value, while remoteAudioMuted in state
     * mirrors the requested flag directly.
     */
    override fun setRemoteAudioMuted(muted: Boolean) {
        val current = session ?: return
        current.availability.remoteMuted(muted)
        current.room.setSpeakerMute(current.availability.speakerMuted)
        mutableState.update { it.copy(remoteAudioMuted = muted) }
    }

    override fun setRemoteAudioGain(gain: Double) {
        // NaN, infinities and values outside 0.0..1.0 throw IllegalArgumentException; a valid gain
        // set with no session stays stored and is applied to the next call's tracks.
        require(gain.isFinite() && gain in 0.0..1.0)
        remoteAudioGain = gain
        session?.let(::applyRemoteAudioGain)
    }

    /**
     * Sets the volume on each current remote audio track and runs again on every TrackSubscribed;
     * runCatching keeps one track's failure from skipping the rest.
     */
    internal fun applyRemoteAudioGain(current: Session) {
        if (session != current) return
        current.room.remoteParticipants.values.flatMap { it.trackPublications.values }
            .mapNotNull { it.track as? RemoteAudioTrack }
            .forEach { runCatching { it.setVolume(remoteAudioGain) } }
    }

    override fun setSignalingAvailable(available: Boolean) {
        // availability.signaling is called even with no session; the values are reapplied only
        // when it returns true and a session exists.
        if (!availability.signaling(available)) return
        session?.let(::applyAudioAvailability)
    }

    override fun resumeAudio() {
        session?.audioHandler?.resume()
    }

    /**
     * Ignored without a session, while audio is interrupted, or for an id missing from
     * audioDevices; null passes through to routing.choose, whose result must also map to a known
     * device, and a selectDevice failure reports CallError.AUDIO.
     */
    override fun selectAudioRoute(id: String?) {
        val current = session ?: return
        if (current.availability.interrupted) return
        if (id != null && id !in audioDevices) return
        val routeID = current.routing.choose(id, state.value.audioRoutes) ?: return
        val device = audioDevices[routeID] ?: return
        try {
            current.audio.selectDevice(device)
            mutableState.update { it.copy(automaticAudio = current.routing.automatic, error = null) }
        } catch (_: Exception) {
            mutableState.update { it.copy(error = CallError.AUDIO) }
        }
    }

    /**
     * Acts only while current is still the session, so a stale collector or a late catch in
     * connect cannot end a newer call; the ERROR state then replaces every earlier field.
     */
    internal fun fail(current: Session?, error: CallError, cause: Throwable? = null) {
        if (session != current) return
        CallDiagnostics.failed(error, cause)
        releaseSession()
        mutableState.value = CallState(status = ConnectionStatus.ERROR, error = error)
    }

    /**
     * Returns the state to a fresh CallState even when no session exists.
     */
    override fun disconnect() {
        releaseSession()
        mutableState.value = CallState()
    }

    private fun releaseSession() {
        // The field is cleared before teardown so callbacks fired during cleanup find no matching
        // session.
        val closing = session
        session = null
        remoteAudioGain = 1.0
        audioDevices = emptyMap()
        if (closing != null) {
        closing.events?.cancel()
        // Cancelling connected wakes a connect still waiting for a participant with a
        // CancellationException.
        closing.connected.cancel()
        closing.microphoneEvents?.cancel()
        closing.joinMetadataEvents?.cancel()
        closing.audioListener?.let(closing.audio::unregisterAudioDeviceChangeListener)
        closing.diagnostics?.close()
        closing.audioHandler.stop()
        closing.room.release()
        }
    }

    /**
     * Disconnects first, then cancels the scope, which also ends any posted state updates still
     * pending.
     */
    override fun close() {
        disconnect()
        scope.cancel()
    }

    private suspend fun connectAudio(
        room: Room, initialMicrophone: () -> Boolean, joining: Session, initiallyPublished: Ref.BooleanRef,
        handler: AndroidCallAudioHandler, serverUrl: String, token: String,
    ) {
        CallDiagnostics.progress("AUDIO_HANDLER_START", room.name)
        val publish = initialMicrophonePublication(
            { handler.prepare() },
            initialMicrophone,
            { session === joining && !joining.availability.microphoneMuted },
        )
        CallDiagnostics.progress("AUDIO_HANDLER_STARTED", room.name)
        connectAndAwaitMedia(
            join = {
                initiallyPublished.element = publish
                mutableState.update { it.copy(microphonePublishing = publish) }
                if (publish) CallDiagnostics.progress("MIC_ENABLE_REQUESTED", room.name)
                CallDiagnostics.progress("SDK_CONNECT_START", room.name)
                room.connect(
                    url = serverUrl.trim(), token = token.trim(),
                    options = ConnectOptions(
                        rtcConfig = diagnosticRtcConfiguration(BuildConfig.DEBUG, true),
                        audio = publish, video = false,
                    ),
                )
                CallDiagnostics.progress("SDK_CONNECT_RETURNED", room.name)
                CallDiagnostics.progress("SIGNAL_JOINED", room.name)
                if (room.state == Room.State.CONNECTED) joining.connected.complete(Unit)
            },
            connected = joining.connected,
        )
        CallDiagnostics.progress("MIC_CONFIRM_START", room.name)
        // Confirm the microphone only when it was published or is no longer wanted.
        if (!joining.availability.microphoneMuted && (initiallyPublished.element || !initialMicrophone()))
            confirmInitialMicrophone(
                wanted = initialMicrophone,
                actual = { room.localParticipant.isMicrophoneEnabled },
                mute = { room.localParticipant.setMicrophoneEnabled(false) },
            )
    }

    private suspend fun observeJoinMetadata(current: Session) {
        current.room::sid.flow.collect { sid ->
            if (session === current && sid != null && !current.joinMetadataLogged) {
                current.joinMetadataLogged = true
                CallDiagnostics.progress("JOIN_METADATA_READY", current.room.name)
            }
        }
    }

    private suspend fun observeMicrophone(current: Session) {
        current.room.localParticipant::isMicrophoneEnabled.flow.collect { enabled ->
            if (session === current) mutableState.update {
                it.copy(
                    microphoneEnabled = current.availability.microphoneEnabled(enabled),
                )
            }
        }
    }

    /**
     * Combines class name and device name; for example, a WiredHeadset named Wired Headset gets
     * the id WiredHeadset:Wired Headset.
     */
    internal fun deviceId(device: AudioDevice): String = "${device::class.java.simpleName}:${device.name}"

    /**
     * Any device type other than the four listed becomes OTHER.
     */
    internal fun AudioDevice.deviceKind(): AudioDeviceKind = when (this) {
        is AudioDevice.BluetoothHeadset -> AudioDeviceKind.BLUETOOTH
        is AudioDevice.Speakerphone -> AudioDeviceKind.SPEAKER
        is AudioDevice.Earpiece -> AudioDeviceKind.EARPIECE
        is AudioDevice.WiredHeadset -> AudioDeviceKind.WIRED
        else -> AudioDeviceKind.OTHER
    }

    /**
     * Per-call bundle of SDK objects, collector jobs and flags, torn down by releaseSession.
     */
    internal class Session(
        val room: Room,
        val audio: AudioSwitchHandler,
        val audioHandler: AndroidCallAudioHandler,
    ) {
        /**
         * Completed by the first remote participant, or by connect when one is already present.
         */
        val connected = CompletableDeferred<Unit>()
        lateinit var availability: CallAudioAvailability
        lateinit var routing: CallAudioRouteController
        var events: Job? = null
        var microphoneEvents: Job? = null
        var joinMetadataEvents: Job? = null
        var diagnostics: CallDiagnosticSession? = null
        /**
         * Limits the JOIN_METADATA log to once per session.
         */
        var joinMetadataLogged = false
        var audioListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
        /**
         * Set only after connect succeeds; gates the microphone track-event collector.
         */
        var initialReady = false
    }

    private companion object {
        /**
         * Budget for the whole connect sequence, including waiting for another participant.
         */
        const val CALL_TIMEOUT_MILLIS = 30_000L
        /**
         * Budget for one microphone toggle; running over marks the microphone unavailable.
         */
        const val MICROPHONE_TIMEOUT_MILLIS = 15_000L
    }
}
