/*
 * Coordinates calling for the signed-in account: it publishes `AccountCallingState`, runs a
 * monitor coroutine that syncs snapshots over an `AccountCallSocket`, and lets at most one
 * `Attempt` own a dial or accept. `begin` installs an `Attempt` as owner and passes it to
 * `prepare` as a `ManagedCall`. Its `run` sends the first command, waits until the call is
 * joinable, fetches a media ticket and calls `connect`, then keeps watching state. Commands,
 * ticket fetches and snapshot application share the signaling mutex, and `commandRevision`
 * discards snapshots fetched while a command ran. Ending an attempt sends a leave or end, and the
 * `ending` and `leaveRetryRequired` flags block new calls until that completes.
 */
package com.cynovex.hxtalk.account

import android.util.Log
import com.cynovex.hxtalk.call.CallError
import com.cynovex.hxtalk.call.ManagedCall
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AccountCalling(
    private val wire: AccountCallWire,
    private val scope: CoroutineScope,
    private val identity: () -> String?,
    private val disconnect: () -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Every state change is a `copy` on this flow; `state` exposes it read-only.
    private val mutable = MutableStateFlow(AccountCallingState())
    val state: StateFlow<AccountCallingState> = mutable.asStateFlow()
    // Serializes commands, ticket fetches and snapshot application so they never interleave.
    private val signaling = Mutex()
    // The monitor records this value before fetching and applies the snapshot only if it is
    // unchanged afterwards.
    private var commandRevision = 0L
    private var monitor: Job? = null
    private var visible = false
    // Session of the last applied snapshot; while an attempt owns the call, a snapshot from
    // another session stops it.
    private var boundSession: String? = null
    // Time of the last applied snapshot or command response; state older than 25 s counts as stale
    // in `run` and `lost`.
    private var lastSync = 0L
    // Conflated, so many wake requests collapse into one early sync.
    private val syncWake = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)
    // Call ids announced by `prepareIncoming`, used to ignore repeats; at most the 8 newest are
    // kept.
    private val expeditedIncoming = ArrayDeque<String>()

    // Applies an incoming call obtained outside the monitor as if it had been synced. It is
    // refused for another account or session, while an attempt owns the call, while a departure is
    // pending, or when the call is not incoming for this account.
    suspend fun adoptVerifiedIncoming(account: String, session: String, call: AccountCall): Boolean = signaling.withLock {
        if (identity() != account || (boundSession != null && boundSession != session) ||
            owner != null || mutable.value.ending || mutable.value.leaveRetryRequired || !call.incoming(account)
        ) return@withLock false
        val current = mutable.value.call
        // Refuses to replace a different live call or to revive a call this state already saw end.
        if (current != null &&
            ((current.id != call.id && !current.terminal) || (current.id == call.id && current.terminal))
        ) return@withLock false
        // The bump makes any snapshot the monitor fetched before this adoption stale, so it cannot
        // overwrite the adopted call.
        commandRevision += 1
        observe(AccountCallSnapshot(account, session, call))
        CallSetupTiming.mark(CallSetupStage.VERIFIED_ANSWER_REUSED, call.id)
        true
    }
    fun prepareIncoming(account: String, session: String, call: String) {
        if (identity() != account || (boundSession != null && boundSession != session)) return
        // Both ids must pass `authUuid`, and nothing is recorded while busy or for an id already
        // recorded.
        if (runCatching { authUuid(session); authUuid(call) }.isFailure ||
            owner != null || mutable.value.ending || mutable.value.leaveRetryRequired ||
            call in expeditedIncoming
        ) return
        expeditedIncoming.addLast(call)
        while (expeditedIncoming.size > 8) expeditedIncoming.removeFirst()
        // A running monitor is woken to sync at once; otherwise `ensureMonitor` starts one.
        if (monitor?.isActive == true) syncWake.trySend(Unit)
        ensureMonitor()
    }

    // The attempt currently holding the call; null when calling is free.
    private var owner: Attempt? = null
    // The attempt whose leave or end `retryLeave` will resend.
    private var pendingDeparture: Attempt? = null

    // One dial (no incoming id) or accept (an incoming id) exposed as a `ManagedCall`. Its fields
    // are read and written by `run`, the media callbacks and `end`.
    private inner class Attempt(
        val targets: List<String>,
        incoming: String?,
        val mode: String
    ) : ManagedCall {
        val action = if (incoming == null) "dial" else "accept"
        val operation = java.util.UUID.randomUUID().toString()
        val departureOperation = java.util.UUID.randomUUID().toString()
        var id = incoming
        /**
         * `started` is set by `run`, `ended` is set once by `end`, and `leaveInsteadOfEnd` is set
         * by `leave`.
         */
        var started = false; private var ended = false; var leaveInsteadOfEnd = false
        override val startWithMicrophone = mode == "HEARING"
        override var publicationAllowed = true
            private set
        override val startWithRemoteAudioMuted = mode == "TEXT"
        /**
         * `mediaStarted` covers the current media session and is reset by recovery.
         * `hasStartedMedia` stays true after the first connect, which lifts the signalling
         * deadline and makes ticket errors retryable.
         */
        private var mediaStarted = false
        var hasStartedMedia = false
            private set
        private var joined = false
        private var recoveryRequested = false; private var mediaConfirmed = false
        private var connectedAt: Long? = null
        /**
         * `retryAt` is the earliest time for the next ticket fetch. `recoveryAttempts` holds the
         * times of automatic recoveries, capped at three.
         */
        private var retryAt = 0L; private val recoveryAttempts = ArrayDeque<Long>()
        /**
         * True only while the state is fresh and shows this call as joinable for the account.
         */
        private val permitted = MutableStateFlow(false)
        override val mediaAllowed: StateFlow<Boolean> = permitted.asStateFlow()
        private val ringback = MutableStateFlow(false)
        override val outgoingRingback: StateFlow<Boolean> = ringback.asStateFlow()
        /**
         * `changed` signals this channel after each applied state, which ends `settle`'s 200 ms
         * wait early.
         */
        val stateWake = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)
        fun changed() { stateWake.trySend(Unit) }
        override suspend fun run(connect: (String, String) -> Unit) {
            started = true
            // Names the step that was running, for `lastFailure` if this attempt fails.
            var phase = "COMMAND"
            try {
            // A null response fails the attempt; for a dial the server's response supplies the
            // call id.
            val initial = checkNotNull(command(action, id, targets, mode, operation)) { "Missing call" }
            id = initial.id
            phase = "WAIT_ACCEPT"
            // Media must start within 55 s; `settle` enforces this only until the first connect.
            val deadline = clock() + 55_000
            while (currentCoroutineContext().isActive && !ended) {
                val current = mutable.value.call
                ringback.value = action == "dial" && AccountRingbackPolicy.wanted(current, identity().orEmpty(), mode, mutable.value.online)
                // Once media has started, the call vanishing or another call id appearing aborts
                // the attempt.
                if ((current != null && current.id != id) || (hasStartedMedia && current == null)) throw IllegalStateException("Call context changed")
                val fresh = clock() - lastSync <= 25_000
                permitted.value = fresh && current != null && current.id == id && current.mayJoin(identity().orEmpty())
                // Before the call shows up in state, keep waiting; `settle` throws on the deadline
                // or stale state.
                if (current == null || current.id != id) {
                    settle(fresh, deadline); continue
                }
                // A terminal call, or this account rejected or timed out, ends the loop without a
                // failure.
                if (current.terminal) break
                val member = current.participants.singleOrNull { it.account == identity() }
                if (member?.status in setOf("rejected", "timeout")) break
                // After media starts the loop only monitors; before that it waits until the call
                // is joinable, online, fresh, past `retryAt` and no manual retry is pending.
                if (mediaStarted) settle(fresh, deadline) else if (!current.mayJoin(identity().orEmpty()) || !mutable.value.online ||
                    !fresh || clock() < retryAt || mutable.value.mediaRetryRequired
                ) {
                    settle(fresh, deadline); continue
                } else {
                    phase = "MEDIA_TICKET"
                    if (recoveryRequested) {
                        // Three automatic recoveries are allowed. A fourth sets
                        // `mediaRetryRequired` and polls every 200 ms until `retryMedia` clears
                        // it, and `settle` clears the count after 60 s of stable media.
                        if (recoveryAttempts.size >= 3) {
                            mutable.value = mutable.value.copy(
                                problem = "Glasovna veza čeka obnovu. Pokušajte ponovno; ostali mogu nastaviti razgovor.",
                                mediaRetryRequired = true
                            )
                            delay(200); continue
                        }
                        recoveryAttempts.addLast(clock())
                        mutable.value = mutable.value.copy(problem = "Obnavljanje glasovne veze u istom razgovoru…")
                    }
                    val waitStart = System.nanoTime()
                    CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_WAIT_STARTED, current.id)
                    val media = try {
                        // The ticket is fetched under the signaling lock; the timing mark records
                        // the wait for the lock in milliseconds.
                        signaling.withLock {
                            CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_LOCK_ACQUIRED, current.id, (System.nanoTime() - waitStart) / 1_000_000L)
                            wire.ticket(current.id)
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        // Network failures and the listed HTTP statuses are retried 5 s later, but
                        // only after media has started once; any earlier error fails the attempt.
                        val retry = e is AuthFailure && e.problem == AuthProblem.NETWORK ||
                            e is AuthStatus && e.status in setOf(408, 429, 500, 502, 503, 504)
                        if (!hasStartedMedia || !retry) throw e
                        retryAt = clock() + 5_000; delay(200); continue
                    }
                    CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_READY, current.id)
                    phase = "CONTEXT_CHECK"
                    // State may have changed while the ticket was awaited, so the call must still
                    // be current and joinable.
                    check(!ended && mutable.value.call?.id == current.id && mutable.value.call?.mayJoin(identity().orEmpty()) == true)
                    phase = "MEDIA_START"
                    mediaStarted = true; hasStartedMedia = true; recoveryRequested = false
                    // The ticket decides whether this session may publish.
                    publicationAllowed = media.canPublish
                    connect(media.url, media.token)
                    phase = "MONITOR"
                    settle(fresh, deadline)
                }
            }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure category is the `AuthProblem` name, or "HTTP" for an `AuthStatus`,
                // or else "CONTEXT_OR_DEADLINE".
                mutable.value = mutable.value.copy(
                    problem = "Poziv nije uspio ili račun još završava prethodni poziv. Pokušajte ponovno kasnije.",
                    lastFailure = AccountCallFailure(
                        phase,
                        (e as? AuthStatus)?.status,
                        (e as? AuthFailure)?.problem?.name ?: if (e is AuthStatus) "HTTP" else "CONTEXT_OR_DEADLINE",
                        (e as? AuthFailure)?.network
                    )
                )
                throw IllegalStateException("Account call unavailable")
            } finally {
                // Ringback and media permission are cleared whether the loop ends normally or
                // throws.
                ringback.value = false
                permitted.value = false
            }
        }
        /**
         * Throws before first media when the deadline passed or state is stale, resets the
         * recovery count after 60 s of confirmed media, then waits up to 200 ms for a state
         * change.
         */
        private suspend fun settle(fresh: Boolean, deadline: Long) {
            if (!hasStartedMedia && (clock() > deadline || !fresh)) throw IllegalStateException("Signaling deadline")
            connectedAt?.let { if (clock() - it >= 60_000) { recoveryAttempts.clear(); connectedAt = null } }
            withTimeoutOrNull(200) { watchMedia(this@Attempt) }
        }
        /**
         * Claims only connection, disconnect and timeout errors on the live call after media has
         * started, returning true so the call is kept. A second error before reconnecting does not
         * push `retryAt` further out.
         */
        override fun recoverMedia(error: CallError): Boolean {
            val current = mutable.value.call
            if (!ended && !mutable.value.ending && current?.id == id &&
                current?.terminal == false && hasStartedMedia && error in setOf(
                    CallError.CONNECTION, CallError.DISCONNECTED, CallError.TIMEOUT
                )
            ) {
                permitted.value = false
                if (!recoveryRequested) {
                    recoveryRequested = true; mediaStarted = false; mediaConfirmed = false
                    connectedAt = null; retryAt = clock() + 2_000
                }
                return true
            }
            return false
        }
        /**
         * User-triggered: clears the recovery count and the manual-retry flag so `run` fetches a
         * ticket again 2 s later.
         */
        fun retryMedia() {
            if (ended || !mutable.value.mediaRetryRequired) return
            recoveryAttempts.clear(); retryAt = clock() + 2_000
            mutable.value = mutable.value.copy(problem = null, mediaRetryRequired = false)
        }
        override fun mediaConnected() {
            if (ended) return
            if (!mediaConfirmed) CallSetupTiming.mark(CallSetupStage.MEDIA_CONNECTED, id)
            // Only the first confirmation of a media session records `connectedAt`, which `settle`
            // uses to time the 60 s reset.
            if (!mediaConfirmed) { mediaConfirmed = true; connectedAt = clock() }
            // `joined` is never reset, so `onMediaConnected` runs at most once per attempt.
            if (joined) return
            joined = true; scope.launch { onMediaConnected(this@Attempt) }
        }
        /**
         * Idempotent. Only the owning attempt releases `owner` and marks the state as ending, and
         * the monitor stops only when no screen is visible.
         */
        override fun end() {
            if (ended) return
            ringback.value = false
            ended = true; permitted.value = false
            mutable.value = mutable.value.copy(mediaRetryRequired = false)
            if (owner == this) {
                owner = null
                mutable.value = mutable.value.copy(held = false, ending = true)
            }
            deliverDeparture(); if (!visible) { monitor?.cancel(); monitor = null }
        }
        /**
         * Sets `ending` before launching the request, so `begin` and `retryLeave` refuse to act
         * until it finishes.
         */
        fun deliverDeparture() {
            val action = if (leaveInsteadOfEnd) "leave" else "end"
            mutable.value = mutable.value.copy(ending = true, leaveRetryRequired = false)
            scope.launch { deliverDepartureRequest(this@Attempt, action) }
        }
    }

    private suspend fun command(
        action: String,
        id: String?,
        targets: List<String>,
        mode: String,
        operation: String
    ): AccountCall? = signaling.withLock {
        // Bumped before and after each command so snapshots fetched meanwhile are treated as stale.
        commandRevision += 1
        val startedNs = System.nanoTime()
        CallSetupTiming.mark(CallSetupStage.COMMAND_START, id)
        try {
            val call = wire.command(action, id, targets, mode, operation)
            // An invite must return the same call, still held and not ending, with the target now
            // invited, accepted or joined; otherwise `check` throws.
            if (action == "invite") check(
                call != null && call.id == id &&
                    mutable.value.held && !mutable.value.ending &&
                    mutable.value.call?.id == id &&
                    call.participants.any {
                        it.account == targets.single() &&
                            it.status in setOf("invited", "accepted", "joined")
                    }
            )
            CallSetupTiming.mark(CallSetupStage.COMMAND_READY, call?.id, (System.nanoTime() - startedNs) / 1_000_000L)
            // A successful response counts as a sync: it refreshes `lastSync`, marks the state
            // online and wakes the owner.
            lastSync = clock(); mutable.value = mutable.value.withObservedCall(call).copy(online = true); owner?.changed(); call
        } finally {
            commandRevision += 1
        }
    }

    fun visible(value: Boolean) {
        // Hiding with no owner stops the monitor and marks the state offline; otherwise the
        // monitor is kept running.
        visible = value
        if (!value && owner == null) {
            monitor?.cancel(); monitor = null; mutable.value = mutable.value.copy(online = false)
        } else ensureMonitor()
    }

    // Starts a monitor only when none is active, so repeated calls do not start a second one.
    private fun ensureMonitor() { if (monitor?.isActive != true) monitor = scope.launch { runMonitor() } }

    // The outer loop reopens the socket 2 s after any failure. The inner loop syncs with a 12 s
    // limit, applies the snapshot only if no command ran meanwhile, then waits up to 2 s for a
    // hint or wake.
    private suspend fun CoroutineScope.runMonitor() {
        while (isActive && (visible || owner != null)) {
            var socket: AccountCallSocket? = null; var syncRevision = commandRevision
            try {
                socket = wire.open()
                while (isActive && (visible || owner != null)) {
                    syncRevision = commandRevision
                    val snapshot = withTimeout(12_000) { ensureMonitorSnapshot(socket) }
                    signaling.withLock {
                        ensureActive()
                        if (syncRevision == commandRevision) observe(snapshot)
                        else CallSetupTiming.mark(CallSetupStage.SYNC_STALE, snapshot.call?.id)
                    }
                    withTimeoutOrNull(2_000) { monitorFallback(socket) }
                }
            } catch (e: CancellationException) {
                // A sync timeout is a `CancellationException` subclass, so it is caught here and
                // treated as a lost connection; a real cancellation is rethrown.
                if (e is TimeoutCancellationException) { ensureActive(); if (syncRevision == commandRevision) lost() } else throw e
            } catch (_: Exception) {
                // Rethrows if the monitor itself was cancelled, so a cancelled monitor is not
                // reported as lost.
                currentCoroutineContext().ensureActive()
                if (syncRevision == commandRevision) lost()
            }
            finally { socket?.close() }
            delay(2_000)
        }
    }

    internal fun observe(snapshot: AccountCallSnapshot) {
        check(snapshot.account == identity())
        // A session change while an attempt owns the call disconnects media and drops the call.
        if (owner != null && boundSession != null && boundSession != snapshot.session) {
            disconnect(); mutable.value = mutable.value.copy(online=false, call=null,
                problem="Prijava se promijenila. Poziv je zaustavljen.", pendingAction=null); return
        }
        // True when the call is joinable now but was not for the same call before; it is used only
        // for the timing mark.
        val becameJoinable = snapshot.call?.mayJoin(snapshot.account) == true &&
            !(mutable.value.call?.id == snapshot.call?.id && mutable.value.call?.mayJoin(snapshot.account) == true)
        boundSession = snapshot.session; lastSync = clock()
        mutable.value = mutable.value.withObservedCall(snapshot.call).copy(online = true,
            problem = mutable.value.problem.takeIf { mutable.value.leaveRetryRequired })
        owner?.changed(); if (becameJoinable) CallSetupTiming.mark(CallSetupStage.SIGNAL_JOIN_APPLIED, snapshot.call?.id)
    }

    private fun lost() {
        mutable.value = mutable.value.copy(online = false, problem = "Veza poziva nije dostupna. "+
            "Provjerite mrežu.")
        // Only an owner that never reached media is disconnected, and only once sync is more than
        // 25 s old.
        if (owner != null && !(owner?.hasStartedMedia ?: false) && clock() - lastSync > 25_000) disconnect()
    }

    /** Waits for the attempt's next state change; settle bounds the wait. */
    private suspend fun watchMedia(attempt: Attempt) {
        attempt.stateWake.receive()
    }

    /** The server marks the member joined once media connects, so the monitor syncs at once. */
    private suspend fun onMediaConnected(attempt: Attempt) {
        if (owner === attempt) syncWake.send(Unit)
    }

    /**
     * Sends the attempt's leave or end under its own operation id, so a retry repeats the same
     * request. A failure keeps the attempt for retryLeave and blocks new calls until it succeeds.
     */
    private suspend fun deliverDepartureRequest(attempt: Attempt, action: String) {
        val id = attempt.id
        val known = mutable.value.call
        // Only the live call the state shows can be left: an attempt that never got a call, or
        // whose call is over, gone or dropped with a signed-out account, has nothing to leave.
        if (id == null || known?.id != id || known.terminal) {
            if (pendingDeparture === attempt) pendingDeparture = null
            mutable.value = mutable.value.copy(ending = false, leaveRetryRequired = false)
            return
        }
        try {
            command(action, id, emptyList(), attempt.mode, attempt.departureOperation)
            if (pendingDeparture === attempt) pendingDeparture = null
            mutable.value = mutable.value.copy(ending = false, leaveRetryRequired = false)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            pendingDeparture = attempt
            mutable.value = mutable.value.copy(ending = false, leaveRetryRequired = true,
                problem = "Izlazak iz razgovora nije potvrđen. Pokušajte ponovno.")
        }
    }

    /** Returns on the socket's change hint, on an early wake, or when the hints have ended. */
    private suspend fun monitorFallback(socket: AccountCallSocket) {
        val changes = socket.changes
        select<Unit> {
            changes?.onReceiveCatching { }
            syncWake.onReceive { }
        }
    }

    /**
     * Runs for as long as the caller's scope: when the signed-in account changes, the previous
     * account's call is stopped and its state dropped; a shown monitor starts again for the new one.
     */
    suspend fun onUserChanged() {
        var user = identity()
        while (currentCoroutineContext().isActive) {
            // Checks the signed-in account every 500 ms and acts only when it differs from the
            // last one seen.
            delay(500)
            val next = identity()
            if (next == user) continue
            user = next
            val shown = visible
            clear()
            if (shown && next != null) visible(true)
        }
    }

    fun begin(
        targets: List<String>,
        incoming: AccountCall?,
        mode: String,
        prepare: (ManagedCall) -> Boolean
    ) {
        // Every refusal returns silently: no account, an owner already present, a departure
        // pending, offline, or an unknown mode.
        val self = identity() ?: return
        if (owner != null || mutable.value.ending || mutable.value.leaveRetryRequired || !mutable.value.online ||
            mode !in setOf("HEARING", "TEXT")
        ) return
        if (incoming == null) {
            // A dial needs 1 to 3 distinct valid targets, none of them self, and no live call; an
            // accept needs the incoming call to be the one in state.
            if (targets.size !in 1..3 || targets.distinct().size != targets.size || self in targets || targets.any {
                    runCatching { authUuid(it) }.isFailure
                } || mutable.value.call?.terminal == false
            ) return
        } else if (mutable.value.call?.id != incoming.id || !incoming.incoming(self)) return
        val attempt = Attempt(targets.toList(), incoming?.id, mode)
        owner = attempt
        mutable.value = mutable.value.copy(held = true, problem = null, lastFailure = null,
            pendingAction = null)
        // If `prepare` declines, the owner is released and a problem message is shown instead of
        // starting the monitor.
        if (!prepare(attempt)) {
            owner = null
            mutable.value = mutable.value.copy(held = false,
                problem = "Za poziv dopustite mikrofon i obavijesti te otvorite aplikaciju.")
        } else ensureMonitor()
    }

    fun reject(call: AccountCall) {
        // A fresh operation id is used each time; a failure only sets a problem message.
        if (!call.incoming(identity().orEmpty())) return
        scope.launch {
            try {
                command("reject", call.id, emptyList(), "HEARING", UUID.randomUUID().toString())
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(
                    problem = "Odbijanje nije potvrđeno. Pokušajte ponovno.")
            }
        }
    }

    // Acts only while an attempt owns the call.
    fun stop() { if (owner != null) disconnect() }

    fun leave() {
        val attempt = owner ?: return
        // Leaving needs the server's `canLeave` flag. The attempt is marked for leave and recorded
        // for retry before media is disconnected.
        if (mutable.value.call?.canLeave == true && !mutable.value.ending) {
            attempt.leaveInsteadOfEnd = true
            pendingDeparture = attempt
            disconnect()
        }
    }

    fun retryLeave() {
        // Resends the failed departure under the same attempt, and so the same departure operation
        // id.
        if (!mutable.value.ending) pendingDeparture?.deliverDeparture()
    }

    fun retryMedia() = owner?.retryMedia() ?: Unit

    suspend fun invite(target: String): Boolean {
        val self = identity()
        val current = mutable.value
        // `accountInviteBlock` returns a reason when the invite must not be sent; the reason is
        // logged and shown as a notice.
        accountInviteBlock(current, self, target)?.let {
            runCatching { Log.d("HxCallInvite", "event=blocked reason=${it.name.lowercase()}") }
            mutable.value = current.copy(inviteNotice = accountInviteFeedback(it))
            return false
        }
        val call = current.call!!
        mutable.value = current.copy(inviting = true, inviteNotice = null)
        return try {
            withTimeout(12_000) {
                // The invite uses the account's own mode, or HEARING when it has none.
                val mode = call.participants.single { it.account == self }.mode ?: "HEARING"
                command("invite", call.id, listOf(target), mode, UUID.randomUUID().toString())
            }
            mutable.value = mutable.value.copy(inviteNotice = "Pozivnica za razgovor je poslana.")
            runCatching { Log.d("HxCallInvite", "event=sent") }
            true
        } catch (_: TimeoutCancellationException) {
            mutable.value = mutable.value.copy(
                inviteNotice = "Dodavanje nije potvrđeno. Provjerite sudionike prije novog pokušaja.")
            false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            mutable.value = mutable.value.copy(inviteNotice = "Osobu trenutačno nije moguće dodati. Možda je " +
                "nedostupna, već u pozivu ili je soba popunjena.")
            false
        } finally { mutable.value = mutable.value.copy(inviting = false) }
    }

    fun clear() {
        // `visible(false)` stops the monitor, and the conflated wake is drained so a stale wake
        // cannot trigger an immediate sync later.
        stop(); pendingDeparture = null; visible(false); boundSession = null
        mutable.value = AccountCallingState(); expeditedIncoming.clear()
        while (syncWake.tryReceive().isSuccess) Unit
    }
}

/**
 * The same text `Attempt.run` sets as the problem during automatic media recovery.
 */
const val ACCOUNT_MEDIA_RECOVERY_NOTICE = "Obnavljanje glasovne veze u istom razgovoru…"
