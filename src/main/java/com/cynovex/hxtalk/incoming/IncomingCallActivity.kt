package com.cynovex.hxtalk.incoming

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cynovex.hxtalk.MainActivity
import com.cynovex.hxtalk.account.CallSetupStage
import com.cynovex.hxtalk.account.CallSetupTiming
import com.cynovex.hxtalk.account.VerifiedAnswer
import com.cynovex.hxtalk.account.authUuid
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.history.HistoryDatabase
import com.cynovex.hxtalk.history.HistoryPerson
import com.cynovex.hxtalk.ui.preparationUiLog
import com.cynovex.hxtalk.ui.theme.HxTalkTheme
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Full-screen entry for incoming-call intents. `request` is the current parsed intent and decides
 * what Screen shows. `opening` allows only one handoff to MainActivity per request until a launch
 * fails or a different request arrives.
 */
class IncomingCallActivity : ComponentActivity() {
    internal var request by mutableStateOf<IncomingIntent?>(null)
    internal var opening by mutableStateOf(false)
    private var flash: IncomingFlash? = null

    /**
     * Returns false when any step throws, including incomingContext(). The callback stops the
     * flash and cancels the call notification for this account's store.
     */
    private fun silenceAnswer(req: IncomingIntent): Boolean = runCatching {
        val binding = incomingContext()
        IncomingAcceptancePolicy.silence(
            req.action,
            binding.session.matchesContext(req.account, req.session),
        ) {
            flash?.stop()
            IncomingNotifications.cancel(
                this,
                IncomingAndroidStore.get(this, binding.origin, req.account),
                req.call,
            )
        }
    }.getOrDefault(false)

    override fun onDestroy() {
        flash?.stop()
        flash = null
        super.onDestroy()
    }

    /**
     * Yields null when any required extra fails authUuid or the action is unknown. A notice extra
     * that is present but rejected by authUuid also fails the whole parse; only an absent notice
     * stays null.
     */
    private fun parse(intent: Intent): IncomingIntent? = runCatching {
        val call = authUuid(intent.getStringExtra("call").orEmpty())
        val account = authUuid(intent.getStringExtra("account").orEmpty())
        val session = authUuid(intent.getStringExtra("session").orEmpty())
        val action = intent.getStringExtra("action").orEmpty()
        check(action in setOf("ring", "view", "answer", "reject", "reply", "callback", "message", "direct_message", "direct_callback"))
        val notice = intent.getStringExtra("notice")?.let(::authUuid)
        IncomingIntent(call, account, session, action, notice)
    }.getOrNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request = parse(intent)
        // An unusable intent closes the activity without ever setting content.
        if (request == null) {
            finish()
            return
        }
        // Silenced before any UI, so an answer tap stops alerts at once. The result is ignored
        // here because accept() runs silenceAnswer again and checks it.
        if (request?.action == "answer") silenceAnswer(request!!)
        // A ring while unlocked() is true gets no full-screen UI.
        if (request?.action == "ring" && IncomingNotifications.unlocked(this)) {
            finish()
            return
        }
        // History actions neither show over the lock screen nor turn the screen on; call actions
        // do both.
        setShowWhenLocked(!IncomingEntryPolicy.historyAction(request!!.action))
        setTurnScreenOn(!IncomingEntryPolicy.historyAction(request!!.action))
        setContent {
            HxTalkTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Keying on the full identity makes a new request discard all remembered and
                    // saveable state in Screen instead of reusing it.
                    request?.let { key(it.call, it.action, it.account, it.session) { Screen(it) } }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val next = parse(intent) ?: return
        // The policy may drop the new intent entirely, keeping the current request on screen.
        if (IncomingEntryPolicy.ignoreAutomatic(request?.action, next.action)) return
        if (next.action == "answer") silenceAnswer(next)
        if (next.action == "ring" && IncomingNotifications.unlocked(this)) {
            // An unlocked ring closes only a ring screen, or an empty one; any other request stays
            // visible and the ring is dropped.
            if (request == null || request?.action == "ring") finish()
            return
        }
        // An identical repeated intent keeps `opening`, so it cannot start a second launch.
        if (next != request) opening = false
        setIntent(intent)
        request = next
        if (request != null) {
            setShowWhenLocked(!IncomingEntryPolicy.historyAction(next.action))
            setTurnScreenOn(!IncomingEntryPolicy.historyAction(next.action))
        }
    }

    private fun openMain(action: IncomingAction, onOpened: () -> Unit = {}, onBlocked: () -> Unit = {}, proof: VerifiedAnswer? = null) {
        if (opening) return
        opening = true
        // The request is captured at tap time. If it was null, startLaunch returns without
        // starting anything.
        val entered = request
        val keyguard = getSystemService(KeyguardManager::class.java)
        // A verified answer on a locked device is armed for the lock screen;
        // any other locked path first asks the system to dismiss the keyguard.
        val locked = if (keyguard.isKeyguardLocked && action.action == "answer" && proof != null) {
            // arm() yields a nonce or null; null falls back to the keyguard-dismiss path below.
            LockedCallUi.arm(this, action, proof)
        } else null
        if (locked != null) startLaunch(entered = entered, onBlocked = onBlocked, action = action, onOpened = onOpened, lockedNonce = locked)
        else if (keyguard.isKeyguardLocked) {
            keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    startLaunch(entered = entered, onBlocked = onBlocked, action = action, onOpened = onOpened)
                }

                override fun onDismissCancelled() {
                    opening = false
                    onBlocked()
                }

                override fun onDismissError() {
                    opening = false
                    onBlocked()
                }
            })
        } else startLaunch(entered = entered, onBlocked = onBlocked, action = action, onOpened = onOpened)
    }

    internal fun startLaunch(
        entered: IncomingIntent?,
        onBlocked: () -> Unit,
        action: IncomingAction,
        onOpened: () -> Unit,
        lockedNonce: String? = null,
    ) {
        lifecycleScope.launch {
            runCatching {
                // Inside the inline runCatching this return leaves the coroutine, so neither
                // onSuccess nor onFailure runs. onOpened still runs when the activity was
                // finishing and nothing was started.
                entered ?: return@launch
                if (!isFinishing) startActivity(MainActivity.incoming(this@IncomingCallActivity, action, lockedNonce))
            }.onSuccess { onOpened() }.onFailure {
                // On failure the armed locked UI is closed and `opening` is cleared, so the user
                // can retry.
                if (lockedNonce != null) LockedCallUi.close()
                opening = false
                onBlocked()
            }
        }
    }

    @Composable
    private fun Screen(req: IncomingIntent) {
        // A null binding (incomingContext threw) also leaves store null. Every path then treats
        // the call as lacking a valid sign-in.
        val binding = remember { runCatching { incomingContext() }.getOrNull() }
        val store = remember { binding?.let { IncomingAndroidStore.get(this, it.origin, req.account) } }
        var verified by remember { mutableStateOf<VerifiedIncoming?>(null) }
        var error by remember { mutableStateOf<String?>(null) }
        var loading by remember { mutableStateOf(false) }
        var expired by remember { mutableStateOf(false) }
        var accepted by remember { mutableStateOf(false) }
        var pendingReply by remember { mutableStateOf(store?.pending(req.call)) }
        val replyingState = remember { mutableStateOf(req.action == "reply") }
        var replying by replyingState
        var localEnd by remember { mutableStateOf(IncomingEndEvidence()) }
        val flashMountedState = rememberSaveable { mutableStateOf(false) }
        var flashMounted by flashMountedState
        val replyTargetState = remember { mutableStateOf<HistoryPerson?>(null) }
        var replyTarget by replyTargetState
        val replyTargetErrorState = remember { mutableStateOf<String?>(null) }
        var replyTargetError by replyTargetErrorState
        var replyRetry by remember { mutableIntStateOf(0) }
        val decisionOperation = rememberSaveable { UUID.randomUUID().toString() }
        var sentBody by rememberSaveable { mutableStateOf<String?>(null) }
        // The same draft id is sent for every retry of one reply and is replaced only after a
        // successful send. Being saveable, it survives activity recreation.
        var mintedDraftId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
        val scope = rememberCoroutineScope()
        // One reject id per Screen instance, reused if reject is tried again.
        val finalAction = remember { UUID.randomUUID().toString() }
        val mounted = remember { SystemClock.elapsedRealtime() }
        // Re-evaluated at each use because the session can change across any suspension.
        val ownerOk = remember(binding, req) { { binding?.session?.matchesContext(req.account, req.session) == true } }

        fun accept() {
            if (isFinishing || isDestroyed || loading || opening || expired || !accepted) return
            if (verified?.incoming != true || !ownerOk()) return
            // Answering is refused when silencing could not be confirmed for this session.
            if (!silenceAnswer(req.copy(action = "answer"))) {
                error = "Prijavu za ovaj poziv nije moguće potvrditi. Otvorite HX Talk."
                return
            }
            CallSetupTiming.mark(CallSetupStage.ACCEPT_TAPPED, req.call)
            val current = binding ?: return
            val call = verified ?: return
            val proof = VerifiedAnswer(
                current.origin,
                call.identity.account,
                call.identity.session,
                call.call,
                call.requestStarted,
                call.deadline,
                call.ownProfile,
                call.device,
            )
            // The proof is recorded before the handoff, and the same proof is used to arm the
            // locked UI.
            IncomingActions.verified(proof)
            openMain(
                IncomingAction("answer", req.call, req.account, req.session),
                onBlocked = { error = "Otključajte telefon za otvaranje razgovora." },
                proof = proof,
            )
        }

        // text == null means reject. recover resends pendingReply and skips the checks for a reply
        // target and verification.
        fun respond(text: String?, recover: Boolean = false) {
            if (loading || binding == null || store == null || !ownerOk()) return
            if (!recover && text == null) {
                if (expired || !accepted) return
                if (verified?.incoming != true) return
            }
            if (text != null && !recover && replyTarget == null) return
            loading = true
            error = null
            if (text != null && !recover) replyTargetError = null
            scope.launch {
                try {
                    if (text == null) {
                        withContext(Dispatchers.IO) { binding.api.reject(req.call, finalAction) }
                        accepted = false
                        expired = true
                    } else {
                        // Kept before sending, so a failed send leaves the text for the retry
                        // button.
                        if (!recover) pendingReply = IncomingReplyAttempt(req.call, mintedDraftId, text)
                        withContext(Dispatchers.IO) { binding.api.message(req.call, replyTarget?.id, text, mintedDraftId) }
                        sentBody = text
                        pendingReply = null
                        mintedDraftId = UUID.randomUUID().toString()
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that leaving composition is not reported as a
                    // network error.
                    throw cancelled
                } catch (thrown: Exception) {
                    if (text == null) {
                        error = "Poziv trenutačno nije moguće potvrditi. Provjerite vezu."
                    } else {
                        replyTargetError = "Provjera nije potvrđena. Poruka nije poslana."
                    }
                } finally {
                    loading = false
                }
            }
        }

        // Incrementing replyRetry reruns the peer lookup.
        LaunchedEffect(replying, replyRetry) {
            prepareReply(binding, store, ownerOk, req, replyingState, replyTargetErrorState, decisionOperation, replyTargetState)
        }

        // Keyed on `opening` so this restarts when a blocked launch clears it.
        LaunchedEffect(req.call, opening) {
            if (opening) return@LaunchedEffect
            if (binding == null || store == null || !ownerOk()) {
                expired = true
                error = "Za ovaj poziv potrebna je važeća prijava."
                return@LaunchedEffect
            }
            if (req.action in setOf("direct_message", "direct_callback")) {
                try {
                    val owner = binding.session.callIdentity()
                    // Direct actions require the live call identity to match the intent's account
                    // and session.
                    check(owner.account == req.account && owner.session == req.session)
                    val peer = checkNotNull(
                        withContext(Dispatchers.IO) {
                            peer(binding, req)
                        },
                    ) { "Message unavailable" }
                    check(ownerOk())
                    openMain(
                        IncomingAction(
                            if (req.action == "direct_message") "message" else "callback",
                            req.call,
                            req.account,
                            req.session,
                            peer.id,
                            peer.profileName,
                        ),
                        onBlocked = { finish() },
                    )
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (thrown: Exception) {
                    expired = true
                    error = "Poruka više nije dostupna. Otvorite HX Talk."
                }
                return@LaunchedEffect
            }
            if (req.action in setOf("callback", "message")) {
                try {
                    val feed = binding.api.feed()
                    val resolved = IncomingHistoryAction.resolve(req.action, req.call, checkNotNull(req.notice), req.account, req.session, feed)
                    check(ownerOk())
                    openMain(
                        resolved,
                        onOpened = { req.notice?.let { IncomingNotifications.dismissHistory(this@IncomingCallActivity, store, it) } },
                        onBlocked = { finish() },
                    )
                } catch (thrown: Exception) {
                    expired = true
                    error = "Poziv više nije dostupan. Otvorite HX Talk."
                }
                return@LaunchedEffect
            }
            // Re-verify every two seconds until a reply peer is known, the call
            // ends, or 45 seconds have passed since the screen appeared.
            while (isActive && replyTarget == null) {
                if (!ownerOk()) {
                    expired = true
                    break
                }
                if (SystemClock.elapsedRealtime() - mounted >= 45_000L) {
                    expired = true
                    break
                }
                try {
                    // Each verification is capped at 5 s, and only a timeout counts as a transient
                    // failure. An iteration therefore takes up to about 7 s, and the 45 s limit is
                    // checked before each attempt.
                    val value = withTimeout(5_000L) {
                        withContext(Dispatchers.IO) {
                            verifyIncomingReserved(binding.origin, req.call, req.account, req.session)
                        }
                    }
                    // A result for another account or session is treated as a failure.
                    check(value.identity.account == req.account && value.identity.session == req.session) { "Context changed" }
                    localEnd = IncomingEndEvidence(!value.incoming, value.deadline)
                    verified = value
                    accepted = true
                    // `deadline` is compared against elapsedRealtime, the same clock as `mounted`.
                    expired = !value.incoming || value.deadline <= SystemClock.elapsedRealtime()
                    if (expired) break
                    if (!loading) error = null
                } catch (cancelled: CancellationException) {
                    // Any failed attempt disables answering until the next success.
                    accepted = false
                    if (cancelled !is TimeoutCancellationException) throw cancelled
                    error = "Poziv trenutačno nije moguće potvrditi. Provjerite vezu."
                } catch (thrown: Exception) {
                    accepted = false
                    error = "Poziv trenutačno nije moguće potvrditi. Provjerite vezu."
                }
                // This runs even after a failed attempt, using the last successful value.
                val current = verified
                if (current != null && current.deadline <= SystemClock.elapsedRealtime()) {
                    expired = true
                    break
                }
                delay(2_000L)
            }
            // Reached whenever the loop ends without cancellation, including when a reply target
            // became known.
            IncomingNotifications.cancel(this@IncomingCallActivity, store, req.call)
            if (ownerOk()) IncomingRuntime.resolved(this@IncomingCallActivity, req.call, req.account, req.session)
        }

        IncomingEndObserver(
            localEnd.ended(SystemClock.elapsedRealtime()),
            ownerOk(),
            loading,
            pendingReply != null,
            replying,
            req.action,
        ) { finish() }

        // answer and reject intents go through the same guarded accept/respond paths as taps.
        IncomingAutomaticAction(
            req.action,
            accepted,
            !expired && verified?.incoming == true && ownerOk(),
        ) {
            if (req.action == "answer") accept() else if (req.action == "reject") respond(null)
        }

        LaunchedEffect(verified?.incoming, expired, req.action, replying, opening) {
            // flashMounted is saveable, so the flash is mounted at most once per Screen, even
            // across recreation. It is set only once the activity is RESUMED.
            if (!opening && !replying && IncomingEntryPolicy.alerts(req.action) && !flashMounted && !expired) {
                val current = verified
                if (current?.incoming == true && store?.role() == ParticipationMode.TEXT && store.preferences().flash) {
                    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { flashUntilStopped(flashMountedState) }
                }
            }
        }

        // Answer transitions, and ring/view screens that are handing off, show only progress. The
        // early return skips the regular call UI.
        if (IncomingEntryPolicy.answerTransition(req.action) || (opening && req.action in setOf("ring", "view"))) {
            DisposableEffect(req.call) {
                preparationUiLog("entry", req.call, true)
                onDispose { preparationUiLog("entry", req.call, false) }
            }
            IncomingAnswerProgress(
                error,
                expired,
                !opening && accepted && verified?.incoming == true && ownerOk(),
                ::accept,
            ) {
                IncomingActions.cancelAnswer(req.account, req.call)
                finish()
            }
            return
        }

        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val failed = error
            if (IncomingEntryPolicy.historyAction(req.action)) {
                Text("HX Talk", style = MaterialTheme.typography.headlineMedium)
                Text(failed ?: if (req.action == "message" || req.action == "direct_message") "Otvaranje poruke…" else "Otvaranje poziva…")
                TextButton({ finish() }) { Text("Ok") }
            } else {
                // Only shown for verified, still-ringing calls that are not being answered,
                // rejected, replied to or handed off.
                if (!opening && !replying && req.action !in setOf("answer", "reject") && store != null && accepted && !expired &&
                    verified?.incoming == true && ownerOk()
                ) {
                    IncomingVisiblePresentation(store, req.call)
                }
                Text("HX Talk", style = MaterialTheme.typography.headlineMedium)
                // With neither a reply target nor an inviter, an empty id is passed, and the
                // caller name, if known, is used.
                val title = store?.displayName(
                    replyTarget?.id ?: verified?.call?.inviter(req.account) ?: "",
                    replyTarget?.profileName ?: verified?.callerName,
                ) ?: "HX Talk poziv"
                val canAnswer = !expired && accepted && verified?.incoming == true && ownerOk()
                val busyNow = loading || opening
                val pulse = !replying && store?.role() == ParticipationMode.TEXT && store.preferences().pulse
                val shownProblem = if (replying) {
                    // While replying, a general error surfaces only during a send or after the
                    // session no longer matches. Otherwise the reply-specific error wins.
                    replyTargetError ?: error?.takeIf { loading || !ownerOk() }
                } else {
                    error
                }
                val status = if (replying) {
                    IncomingCallStatus.COMPOSING
                } else {
                    IncomingCallStatusPolicy.state(
                        expired,
                        accepted,
                        verified?.incoming == true && ownerOk(),
                        opening,
                        error != null,
                    )
                }
                IncomingCallContent(
                    title,
                    canAnswer,
                    busyNow,
                    pulse,
                    shownProblem,
                    req.action == "reply",
                    ::accept,
                    { respond(null) },
                    { respond(it) },
                    pendingReply != null,
                    { pendingReply?.let { respond(it.text, true) } },
                    null,
                    Modifier.weight(1f),
                    { replying = it },
                    status,
                    replying && ownerOk(),
                    replyTarget != null && ownerOk(),
                    { finish() },
                    true,
                )
                if (replying && replyTarget == null) {
                    Text(if (replyTargetError == null) "Priprema poruke…" else "Poziv ili primatelj još nisu potvrđeni.")
                    if (replyTargetError != null) {
                        TextButton({ replyRetry++ }, enabled = !loading) { Text("Pokušaj ponovno") }
                    }
                }
                if (replying || expired) {
                    TextButton({ finish() }) { Text("Zatvori") }
                }
            }
        }
    }

    /**
     * Inspects the call through the current binding, which must still be the one the screen was
     * opened for: another origin or a changed sign-in fails before any request.
     */
    private suspend fun verifyIncomingReserved(origin: String, call: String, account: String, session: String): VerifiedIncoming {
        val binding = incomingContext()
        check(binding.origin == origin && binding.session.matchesContext(account, session)) { "Context changed" }
        return value(binding, IncomingIntent(call, account, session, "view", null))
    }

    private fun peer(binding: IncomingContext, req: IncomingIntent) = HistoryDatabase.get(this, binding.origin, req.account).directMessagePeer(req.call)

    private suspend fun value(binding: IncomingContext, req: IncomingIntent) = binding.api.inspect(req.call)

    private suspend fun flashUntilStopped(flashed: MutableState<Boolean>) {
        // A repeated call must not start a second alert.
        if (flashed.value) return
        flashed.value = true
        val alert = IncomingFlash(this)
        flash = alert
        try {
            alert.alert()
        } finally {
            alert.stop()
            // Clear only if no newer alert has replaced this one.
            if (flash === alert) flash = null
        }
    }

    private suspend fun prepareReply(
        binding: IncomingContext?,
        store: IncomingAndroidStore?,
        ownerOk: () -> Boolean,
        req: IncomingIntent,
        editing: MutableState<Boolean>,
        replyProblem: MutableState<String?>,
        declineOperation: String,
        replyPeer: MutableState<HistoryPerson?>,
    ) {
        // Nothing happens unless editing and the caller still owns the screen.
        if (!editing.value || binding == null || store == null || !ownerOk()) return
        IncomingNotifications.cancel(this, store, req.call)
        // Drop any earlier message before a new attempt.
        replyProblem.value = null
        try {
            val prepared = withTimeout(10_000L) {
                IncomingReplyPreparation(
                    inspect = { binding.api.inspect(req.call) },
                    reject = { operation -> binding.api.reject(req.call, operation) },
                ).prepare(req.call, req.account, req.session, declineOperation)
            }
            // Ownership can change while suspended; failing here leaves replyPeer unset and shows
            // the same message.
            if (!ownerOk()) error("Check failed.")
            replyPeer.value = prepared
            IncomingRuntime.resolved(this, req.call, req.account, req.session)
        } catch (cancelled: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so only the 10-second
            // timeout becomes a message; other cancellations are rethrown so the coroutine still
            // stops.
            if (cancelled is TimeoutCancellationException)
                replyProblem.value = "Priprema poruke nije potvrđena. Provjerite vezu i pokušajte ponovno."
            else throw cancelled
        } catch (e: Exception) {
            replyProblem.value = "Priprema poruke nije potvrđena. Provjerite vezu i pokušajte ponovno."
        }
    }

    private class ReplyDisposable(private val req: IncomingIntent) : DisposableEffectResult {
        override fun dispose() = preparationUiLog("entry", req.call, false)
    }
}
