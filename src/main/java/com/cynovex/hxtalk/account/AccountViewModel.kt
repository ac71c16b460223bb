/*
 * Builds and holds the signed-in account's services for the app's screens: HTTP client, session,
 * account controller, calling, call speech, contacts, test credits and message history.
 * Initializers and init blocks run in declaration order, so configuredOrigin decides the HTTP
 * client, and that decides whether soniox and calling exist before the init blocks wire them up.
 * Coroutines in viewModelScope combine controller, calling and runtime state to rebind speech,
 * transcripts, credits and participant names, and any change of signed-in account drops the
 * current text room. Direct messages are stored in a per-user HistoryDatabase and sent in the
 * background, with an in-memory set keeping one operation from being sent twice at once. onCleared
 * closes the components this class created, in a fixed order.
 */
package com.cynovex.hxtalk.account

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import com.cynovex.hxtalk.BuildConfig
import com.cynovex.hxtalk.call.AuthPcmUpload
import com.cynovex.hxtalk.call.CallRuntime
import com.cynovex.hxtalk.call.CreditCallMonitor
import com.cynovex.hxtalk.contacts.AndroidDeviceContactsSource
import com.cynovex.hxtalk.contacts.ContactActionFailure
import com.cynovex.hxtalk.contacts.ContactDiscoveryConsent
import com.cynovex.hxtalk.contacts.ContactDiscoveryNumbers
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.contacts.ContactRegistration
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.ParticipantLocalNames
import com.cynovex.hxtalk.contacts.PrivateContactDiscoveryApi
import com.cynovex.hxtalk.conversations.RoomVoiceChoices
import com.cynovex.hxtalk.conversations.TextRoomController
import com.cynovex.hxtalk.history.DirectMessagesApi
import com.cynovex.hxtalk.history.HistoryDatabase
import com.cynovex.hxtalk.history.HistoryPerson
import com.cynovex.hxtalk.incoming.IncomingAction
import com.cynovex.hxtalk.incoming.IncomingActions
import com.cynovex.hxtalk.phase3.TestCalling
import com.cynovex.hxtalk.registration.PhoneCountry
import com.cynovex.hxtalk.speech.AndroidSpeechAudio
import com.cynovex.hxtalk.speech.SonioxCallSpeech
import com.cynovex.hxtalk.speech.SpeechMetrics
import com.cynovex.hxtalk.speech.SpeechStop
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * The test profile chooses the auth origin, and INTERNET_PILOT also turns on the internet pilot
 * flag of AuthHttps; the companion factory supplies it.
 */
class AccountViewModel(
    application: Application,
    val testProfile: AuthTestProfile = AuthTestProfile.EXISTING,
) : AndroidViewModel(application) {
    /**
     * Holds the single live text room, keyed by user and call; textController reuses it only when
     * both match, and clearCallText cancels and drops it.
     */
    internal var callText: CallText? = null

    init {
        // This init block comes before every property below it, so the journal is initialized
        // before the origin lookup and everything built on it.
        CallSetupJournal.initialize(application)
    }

    /**
     * A failing origin lookup leaves this null. Then every request fails as CONFIGURATION,
     * and soniox and calling are null because http is not AuthHttps.
     */
    val configuredOrigin: String? = runCatching {
        AuthTestProfiles.origin(testProfile, BuildConfig.ACCOUNT_AUTH_ORIGIN, true)
    }.getOrNull()
    /**
     * Only the AuthHttps branch makes soniox, calling and textApi usable; textApi casts http to
     * AuthHttps, so it must only be called when an origin resolved.
     */
    private val http: AuthHttp = configuredOrigin
        ?.let { AuthHttps(it, internetPilotEnabled = testProfile == AuthTestProfile.INTERNET_PILOT) }
        ?: FailingAuthHttp
    private val api = AuthApi(http)
    private val session = IncomingSessions.get(application, testProfile, configuredOrigin.orEmpty(), api)
    /**
     * Credit requests go through the shared http client on the IO dispatcher with the session's
     * current access token; a null body makes a GET and any body makes a POST.
     */
    val testCredits =
        TestCreditController(viewModelScope) { path, body ->
            withContext(Dispatchers.IO) {
                http.send(if (body == null) "GET" else "POST", path, body, session.callIdentity().access)
            }
        }
    val transcripts = AuthTranscriptTimeline(true)

    // Operations whose direct send is still in flight.
    private val directSending = mutableSetOf<String>()
    val firebasePhone = AndroidFirebasePhoneGateway(viewModelScope)
    /**
     * The bootstrap lambda asks the session for incoming state using the bootstrap answer and the
     * current elapsedRealtime, read at each call rather than at construction.
     */
    val controller =
        AccountController(
            api,
            session,
            viewModelScope,
            incomingBootstrap = {
                session.incomingBootstrap(IncomingActions.bootstrapAnswer(), SystemClock.elapsedRealtime())
            },
            firebasePhone = firebasePhone,
        )
    /**
     * The account is read from controller state each time a name is published, and it is empty
     * while signed out.
     */
    val profileNames = ProfileNamePublication(
        viewModelScope,
        { controller.state.value.profile?.account.orEmpty() },
        session::saveProfileName,
    )
    /**
     * Both lambdas use the same private preferences file; the write uses commit inside check, so a
     * failed synchronous write throws IllegalStateException instead of being ignored. The third
     * lambda gives the first system locale's language.
     */
    val profileSpeech =
        ProfileSpeechPreferences(
            { key ->
                getApplication<Application>().getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE)
                    .getString(key, null)
            },
            { key, value ->
                check(
                    getApplication<Application>()
                        .getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putString(key, value)
                        .commit(),
                )
            },
            { Resources.getSystem().configuration.locales[0].language },
        )
    private val runtime = CallRuntime.get(application)
    /**
     * Each speech event is logged with its elapsed time, the wall-clock time and its tag, and
     * "none" is logged when the tag is null.
     */
    private val speechMetrics =
        SpeechMetrics(SystemClock::elapsedRealtime).also { metrics ->
            metrics.observe { event, tag, elapsed ->
                Log.d(
                    "HxSpeechTiming",
                    "event=$event elapsed_ms=$elapsed utc_ms=${System.currentTimeMillis()} " +
                        "trace=${tag ?: "none"}",
                )
            }
        }
    /**
     * Every playback output built for a speech id takes the runtime's current ducking callback and
     * marks playback_requested and playback_start against that id, so timings can be traced per
     * utterance.
     */
    val soniox: SonioxCallSpeech? =
        (http as? AuthHttps)?.let {
            SonioxCallSpeech(
                session = session,
                http = it,
                parent = viewModelScope,
                output = { id ->
                    val ducking = runtime.speechDucking()
                    AndroidSpeechAudio(
                        onPlayRequested = { speechMetrics.mark("playback_requested", id) },
                        onStarted = { speechMetrics.mark("playback_start", id) },
                        onPlaybackChanged = ducking,
                    )
                },
                metrics = speechMetrics,
            )
        }
    val stt: AuthPcmUpload? = null
    /**
     * Identity is read live from controller state, so calling follows sign-in and sign-out without
     * being rebuilt; disconnect is handed to the call runtime.
     */
    internal val calling: AccountCalling? = (http as? AuthHttps)?.let {
        AccountCalling(
            wire = AccountCallTransport(
                session = session,
                http = it,
            ),
            scope = viewModelScope,
            identity = { controller.state.value.profile?.account },
            disconnect = { runtime.disconnect() },
        )
    }
    /**
     * Exists only when calling exists; its contexts are rebuilt from calling, account and runtime
     * state on each change of any of them, and it can pause the runtime's credit publication.
     */
    private val creditCallMonitor =
        calling?.let { controls ->
            CreditCallMonitor(
                scope = viewModelScope,
                contexts = combine(controls.state, controller.state, runtime.state, CreditCallContextFunction()),
                wallets = CreditWalletMap(testCredits.state),
                bind = testCredits::bind,
                refresh = testCredits::refresh,
                publication = runtime::setCreditPublicationPaused,
                play = CreditAlertPlayer(),
            )
        }

    init {
        viewModelScope.launch {
            // distinctUntilChanged means only a real change of account, including to or from null,
            // clears the text room; profile updates that keep the account do not. The first
            // emission also runs, when callText is still null.
            controller.state
                .map { it.profile?.account }
                .distinctUntilChanged()
                .collect { clearCallText(SpeechStop.CONTEXT_CHANGED) }
        }
        calling?.let { remote ->
            viewModelScope.launch { remote.onUserChanged() }
            viewModelScope.launch { AccountCallWatcher(remote, this@AccountViewModel).watch() }
        }
        if (stt != null && calling != null) {
            viewModelScope.launch {
                combine(calling.state, controller.state, runtime.state, transcripts.context) { callState, _, _, context ->
                    context.takeIf { callState.call != null }
                }.collect { next -> stt.context(next) }
            }
            viewModelScope.launch {
                while (isActive) {
                    delay(1_000)
                    transcripts.prune()
                }
            }
        }
        if (soniox != null && calling != null) {
            viewModelScope.launch {
                // Nothing is collected from this flow. The lambda runs for its effect, stopping
                // call speech whenever there is no call or no transcript binding, and otherwise
                // binding it to the call, microphone and hearing through AccountSpeechSync.
                combine(
                    calling.state,
                    controller.state,
                    runtime.state,
                    transcripts.binding,
                    transcripts.context,
                ) { callState, auth, media, binding, link ->
                    if (callState.call == null || binding == null) {
                        soniox.context(null, false, false, SpeechStop.CALL_ENDED)
                    } else {
                        AccountSpeechSync(this@AccountViewModel)(callState, auth, media, binding, link)
                    }
                }.collect(AccountSpeechSyncCollector)
            }
            // The signed-in account's saved speech language goes to the speech session.
            viewModelScope.launch {
                controller.state.map { it.profile?.account }.distinctUntilChanged()
                    .collect(AccountLanguageCollector(this@AccountViewModel))
            }
            // Prunes old transcript lines once a second for as long as viewModelScope is active,
            // only when both speech and calling exist.
            viewModelScope.launch {
                while (isActive) {
                    delay(1_000)
                    transcripts.prune()
                }
            }
        }
    }

    val contactsSource = AndroidDeviceContactsSource(application)
    /**
     * Discovery calls all go to the session; a call-invite lookup always passes a consent of true
     * together with the owner, while a selected-number lookup passes the caller's consent.
     */
    internal val contacts: DeviceContactsController =
        DeviceContactsController(
            contactsSource,
            viewModelScope,
            consentedStore = AndroidConsentedContactStore(application, configuredOrigin.orEmpty()),
            discovery = object : PrivateContactDiscoveryApi {
                override suspend fun checkSelectedNumber(
                    phoneE164: String,
                    consent: ContactDiscoveryConsent,
                ): ContactRegistration = session.discoverContact(phoneE164, consent)

                override suspend fun checkCallInviteNumber(
                    phoneE164: String,
                    owner: String,
                ): ContactRegistration =
                    session.discoverContact(phoneE164, ContactDiscoveryConsent(true), owner)

                override suspend fun checkNumbers(
                    phones: List<String>,
                    owner: String,
                ): Map<String, ContactRegistration> = session.discoverContacts(phones, owner)

                // Revocation failures from the session reach the contacts controller as
                // AuthFailure or JSONException.
                @Throws(AuthFailure::class, JSONException::class)
                override suspend fun revokeConsent(owner: String) {
                    session.revokeContactConsent(owner)
                }
            },
            selfIdentity = { controller.state.value.profile?.account },
            defaultCountry = {
                val phone = controller.state.value.profile?.phone ?: ""
                PhoneCountry.entries.firstOrNull { phone.startsWith("+" + it.callingCode) } ?: PhoneCountry.HR
            },
            defaultRegion = {
                ContactDiscoveryNumbers.regionForAccountPhone(controller.state.value.profile?.phone) ?: "HR"
            },
            singleLookupOnly = BuildConfig.CONTACTS_SINGLE_LOOKUP_ONLY,
        )
    internal val localNameLookup = AndroidParticipantNames(application, configuredOrigin.orEmpty())
    internal val mutableParticipantNames = MutableStateFlow(ParticipantLocalNames())
    internal val participantNames: StateFlow<ParticipantLocalNames> = mutableParticipantNames.asStateFlow()
    /**
     * A counter whose value is never read; refreshParticipantNames increments it so the combined
     * flow below emits again even when nothing else changed.
     */
    private val nameRefresh = MutableStateFlow(0L)

    init {
        // Recomputes on any change of account, call participants, device contacts or the refresh
        // counter; collectLatest cancels a lookup still running when new input arrives, and
        // linkedSetOf keeps participant order.
        viewModelScope.launch {
            combine(
                controller.state.map { it.profile?.account }.distinctUntilChanged(),
                calling?.state
                    ?.map { state -> state.call?.participants?.map { it.account }?.toSet() ?: emptySet() }
                    ?.distinctUntilChanged()
                    ?: flowOf(emptySet()),
                contacts.state.map { it.contacts }.distinctUntilChanged(),
                nameRefresh,
            ) { account, participants, _, _ -> account to participants.filterTo(linkedSetOf()) { it != account } }
                // Signed out means no local names at all; only the other participants are looked up.
                .collectLatest(ParticipantNamesUpdater(this@AccountViewModel)::update)
        }
    }

    /**
     * Spoken captions are archived in the user's history with the live call's participants, kind
     * "speech" and the caption sequence; each room's text-to-speech voice comes from that user's
     * stored voice choices.
     */
    internal fun textApi(): AuthCallTextApi =
        AuthCallTextApi(
            session,
            http as AuthHttps,
            { calling?.state?.value?.call },
            transcripts,
            soniox,
            archiveCaption = { call, user, caption ->
                history(user).message(
                    call.id,
                    caption.id,
                    caption.author,
                    caption.text,
                    call.participants.map { HistoryPerson(it.account, it.displayName) },
                    "speech",
                    caption.sequence,
                )
            },
            ttsVoice = { user, room -> voiceChoices(user).voiceForRoom(room) },
        )

    /**
     * Needs a resolved origin: the !! throws NullPointerException when configuredOrigin is null.
     * Each origin and user pair gets its own database.
     */
    fun history(user: String): HistoryDatabase =
        HistoryDatabase.get(getApplication<Application>(), configuredOrigin!!, user)

    /**
     * Sends straight away to the current identity's history with no in-flight check, unlike
     * queueHistoryMessage.
     */
    suspend fun sendHistoryMessage(
        peer: HistoryPerson,
        text: String,
        operation: String,
    ) {
        val identity =
            session.callIdentity()
        DirectMessagesApi(session, http).send(history(identity.account), peer, text, operation)
    }

    /**
     * Stops with ContactActionFailure before anything is stored if the target no longer matches
     * the contacts list.
     */
    suspend fun sendContactMessage(target: ContactMessageTarget, text: String, operation: String) {
        requireCurrentContact(target)
        val identity = session.callIdentity()
        DirectMessagesApi(session, http).send(
            database = history(identity.account),
            peer = HistoryPerson(target.account),
            text = text,
            operation = operation,
            contactPhone = target.phone,
        )
    }

    suspend fun queueHistoryMessage(
        peer: HistoryPerson,
        text: String,
        operation: String,
        phone: String? = null,
    ) {
        // An operation already in flight returns here without queueing it again. It is added to
        // the set before the row is queued, and it is removed if queueing fails or when the finally
        // block runs, so a later call with the same operation can retry.
        if (!directSending.add(operation)) return
        // The row is queued on the IO dispatcher before this function returns, so the caller knows
        // it is stored; the send itself runs later in viewModelScope and is not awaited.
        val database =
            try {
                history(session.callIdentity().account).also { db ->
                    withContext(Dispatchers.IO) {
                        db.queueDirect(operation, peer, text, phone)
                    }
                }
            } catch (failure: Throwable) {
                directSending -= operation
                throw failure
            }
        viewModelScope.launch {
            try {
                DirectMessagesApi(session, http).send(
                    database = database,
                    peer = peer,
                    text = text,
                    operation = operation,
                    contactPhone = phone,
                )
            } catch (failure: CancellationException) {
                // NonCancellable lets the pending state be cleared in the database even though
                // this coroutine is being cancelled; the cancellation is then rethrown so it still
                // propagates.
                withContext(NonCancellable + Dispatchers.IO) {
                    database.pendingDone(operation)
                }
                throw failure
            } catch (_: Exception) {
                // Any other send error is swallowed here and only recorded as a failed direct
                // message in the database.
                withContext(Dispatchers.IO) { database.failedDirect(operation) }
            } finally {
                directSending -= operation
            }
        }
    }

    suspend fun queueContactMessage(
        target: ContactMessageTarget,
        text: String,
        operation: String,
    ) {
        requireCurrentContact(target)
        queueHistoryMessage(HistoryPerson(target.account), text, operation, target.phone)
    }

    /**
     * Resolves the target again from the current contacts; a target that no longer resolves, or
     * whose phone has changed since it was chosen, throws with the current notice, or NOT_VERIFIED
     * when there is none.
     */
    private suspend fun requireCurrentContact(target: ContactMessageTarget) {
        val current =
            contacts.resolveMessageTarget(target.contactId, target.numberKey, target.account)
                ?: throw ContactActionFailure(
                    contacts.state.value.notice ?: ContactsNotice.NOT_VERIFIED,
                )
        if (current.phone != target.phone) {
            throw ContactActionFailure(
                contacts.state.value.notice ?: ContactsNotice.NOT_VERIFIED,
            )
        }
    }

    @Throws(JSONException::class)
    suspend fun refreshMessageStatuses(db: HistoryDatabase, ids: List<String>) {
        val identity = session.callIdentity()
        // The database must belong to the current identity; after an account switch this throws
        // IllegalStateException rather than refreshing another user's rows.
        check(identity.account == db.owner)
        DirectMessagesApi(session, http).statuses(db, ids)
    }

    /**
     * Publishes a callback action for the incoming flow to pick up. The call counts as direct when
     * it equals "direct:" plus the peer's uuid; for other calls the !! throws if authUuid yields
     * null.
     */
    suspend fun callbackFromHistory(call: String, peer: String) {
        val identity =
            session.callIdentity()
        IncomingActions.pending.value =
            IncomingAction(
                "callback",
                // A direct conversation gets a fresh call id; other calls reuse theirs.
                (
                    if (call == "direct:${authUuid(peer)}") {
                        UUID.randomUUID().toString()
                    } else {
                        authUuid(call)
                    }
                    )!!,
                identity.account,
                identity.session,
                authUuid(peer),
            )
    }

    /**
     * Keys are stored per user, so user "a" and key "preferred" read "auth_voice_a_preferred".
     * Only for "preferred" with no stored value does it fall back to the older "voice_" entry of
     * the TestCalling user, taken once when this is called; writes go only to the per-user key.
     */
    fun voiceChoices(user: String): RoomVoiceChoices {
        val prefs = getApplication<Application>().getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE)
        val legacyUser = TestCalling.get(getApplication<Application>()).state.value.user
        return RoomVoiceChoices(
            { key ->
                prefs.getString("auth_voice_${user}_$key", null)
                    ?: if (key == "preferred" && legacyUser != null) {
                        prefs.getString("voice_$legacyUser", null)
                    } else {
                        null
                    }
            },
            { key, value ->
                check(prefs.edit().putString("auth_voice_${user}_$key", value).commit())
            },
        )
    }

    /**
     * Returns the existing controller for the same user and call; any other pair first clears the
     * old room with CONTEXT_CHANGED, so at most one text room is live.
     */
    internal fun textController(user: String, call: String): TextRoomController {
        callText?.takeIf { it.user == user && it.call == call }?.let { return it.controller }
        clearCallText(SpeechStop.CONTEXT_CHANGED)
        // The SupervisorJob is a child of viewModelScope's job, so the room stops when the view
        // model is cleared, yet cancelling the room or a failing child leaves the view model
        // running.
        val contextScope = CoroutineScope(
            viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]),
        )
        val controller =
            TextRoomController(
                user,
                textApi(),
                contextScope,
                SystemClock::elapsedRealtime,
                voiceChoices(user),
                immediateTypedSend = soniox != null,
                durableHistory = true,
                archive = { room, message ->
                    val snapshot = calling?.state?.value?.call?.takeIf { it.id == room }
                    val people =
                        snapshot?.participants?.map { HistoryPerson(it.account, it.displayName) }
                            ?: listOf(HistoryPerson(user), HistoryPerson(message.author)).distinctBy { it.id }
                    message.text?.let { text ->
                        withContext(Dispatchers.IO) {
                            history(user).message(room, message.id, message.author, text, people, "text", message.sequence)
                        }
                    }
                },
            )
        callText = CallText(user, call, contextScope, controller)
        // With call speech the room is held for the call and selected at once, so typed text
        // reaches the call.
        if (soniox != null) {
            controller.retainForCall()
            controller.selectRoom(call)
        }
        return controller
    }

    /**
     * Incrementing always yields a new value, which a StateFlow needs in order to emit again.
     */
    fun refreshParticipantNames() {
        nameRefresh.value += 1
    }

    /**
     * Text room teardown runs before calling is cleared, and contacts are left last.
     */
    override fun onCleared() {
        firebasePhone.clear()
        creditCallMonitor?.close()
        stt?.close()
        soniox?.close()
        clearCallText()
        calling?.clear()
        contacts.leave()
    }

    /**
     * Even with no text room this stops both speech paths with the given reason and empties the
     * transcripts; a room that exists has its scope cancelled before its controller is closed.
     */
    internal fun clearCallText(reason: SpeechStop = SpeechStop.CALL_ENDED) {
        stt?.context(null)
        soniox?.context(null, false, false, reason)
        transcripts.clear()
        callText?.let { contact ->
            contact.scope.cancel()
            contact.controller.close()
        }
        callText = null
    }

    /**
     * The user and call are the reuse key; the scope and controller are what clearCallText tears
     * down.
     */
    internal data class CallText(
        val user: String,
        val call: String,
        val scope: CoroutineScope,
        val controller: TextRoomController,
    )

    companion object {
        /** The plain Android factory can't fill the defaulted second parameter, so this one does. */
        fun factory(testProfile: AuthTestProfile = AuthTestProfile.EXISTING): ViewModelProvider.Factory =
            viewModelFactory {
                // checkNotNull throws IllegalStateException when the creation extras carry no
                // Application.
                initializer { AccountViewModel(checkNotNull(this[APPLICATION_KEY]), testProfile) }
            }
    }
}
