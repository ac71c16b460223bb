/*
 * Runs a device-to-device test call: activation through TestApi, a WebSocket loop that keeps
 * presence and call state in sync, and call attempts handed to CallRuntime. All UI data lives in
 * one MutableStateFlow, which the sync loop and every server command overwrite. The loop runs
 * while the screen is visible or a call is held. begin sets held and gives an Attempt to
 * runtime.prepare. Its run dials or accepts, waits for the synced call to allow joining, then
 * fetches and checks a media ticket. end clears held, reports the end and may stop the loop.
 */
package com.cynovex.hxtalk.phase3

import android.content.Context

import androidx.activity.ComponentActivity

import com.cynovex.hxtalk.call.CallRuntime
import com.cynovex.hxtalk.call.ConnectionInput
import com.cynovex.hxtalk.call.DiagnosticStore
import com.cynovex.hxtalk.call.ManagedCall

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class TestCalling private constructor(context: Context) {
    private val store = DeviceSessionStore(context.applicationContext)
    private val runtime = CallRuntime.get(context.applicationContext)
    private val api = TestApi(store)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and every launched
     * coroutine starts on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(TestCallingState(api.identity))
    val state: StateFlow<TestCallingState> = mutable.asStateFlow()
    val open = MutableStateFlow(false)
    val legacy = MutableStateFlow(false)
    /**
     * The running sync loop, or null once stopped; ensureMonitor checks it so only one loop runs.
     */
    private var monitor: Job? = null
    /**
     * True from a successful begin until Attempt.end, so the sync loop stays alive while the
     * screen is hidden.
     */
    private var held = false
    private var visible = false
    /**
     * Wall-clock time of the last sync reply, 0 before the first one; Attempt.run treats a gap
     * over 25 s as a stalled connection.
     */
    private var lastSync = 0L

    val enrolled get() = api.enrolled

    /**
     * Showing starts the loop only for an enrolled device; hiding stops it and marks the user
     * offline at once, unless a call is held.
     */
    fun visible(value: Boolean) {
        visible = value
        if (value && enrolled) ensureMonitor()
        if (!value && !held) {
            monitor?.cancel()
            monitor = null
            mutable.update { it.copy(online = false) }
        }
    }

    fun activate(code: String) {
        // The busy flag keeps a second activation from starting while one is in flight.
        if (state.value.busy) return
        mutable.update { it.copy(busy = true, status = null) }
        scope.launch {
            try {
                api.activate(code)
                mutable.update {
                    it.copy(
                        user = api.identity,
                        busy = false,
                        status = "Prijava spremljena na ovom uređaju.",
                    )
                }
                ensureMonitor()
            } catch (error: Exception) {
                mutable.update {
                    it.copy(
                        busy = false,
                        status = "Aktivacija nije uspjela. Provjerite kod, mrežu i je li FAZA 3A omogućena na serveru.",
                    )
                }
                // Even after a failed activation, an enrollment that still exists gets its sync
                // loop back.
                if (enrolled) ensureMonitor()
            }
        }
    }

    internal suspend fun textRoomToken(force: Boolean = false): String = api.token(force)

    private fun parseCall(json: JSONObject?): TestCall? {
        if (json == null) return null
        // getString throws if a field is missing, so a malformed call reaches the caller's catch
        // block, not the state.
        return TestCall(json.getString("id"), json.getString("caller"), json.getString("callee"), json.getString("status"))
    }

    /**
     * Each call gets a new operation UUID unless the caller passes one; Attempt passes its own so
     * its dial or accept carries one fixed value.
     */
    private suspend fun command(action: String, id: String?, operation: String = UUID.randomUUID().toString()): TestCall? {
        val body = JSONObject().put("action", action).put("operation", operation)
        if (id != null) body.put("call_id", id)
        val call = parseCall(api.authorized("/command", body).optJSONObject("call"))
        // The call in the reply replaces the stored call, or clears it to null when the reply has
        // none.
        mutable.update { it.copy(call = call) }
        DiagnosticStore.signal(call?.status, state.value.online)
        return call
    }

    private fun ensureMonitor() {
        if (monitor?.isActive == true) return
        monitor = scope.launch {
            // Reconnects after every failure while the screen is shown or a call is held.
            while (isActive && (visible || held) && enrolled) {
                // Conflated, so only the latest unread message is kept; closing it on failure or
                // close makes receive throw, which ends this connection and starts a reconnect.
                val inbox = Channel<String>(Channel.CONFLATED)
                var socket: WebSocket? = null
                try {
                    val request = api.socketRequest()
                    socket = api.client.newWebSocket(
                        request,
                        object : WebSocketListener() {
                            override fun onMessage(webSocket: WebSocket, text: String) {
                                inbox.trySend(text)
                            }

                            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                                inbox.close()
                            }

                            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                                inbox.close()
                            }
                        },
                    )
                    // Enrollment is not checked here; it is checked again only after a failure
                    // drops back to the outer loop.
                    while (isActive && (visible || held)) {
                        // send returns false on a closed socket, and check turns that into an
                        // exception that forces a reconnect.
                        check(socket.send("{\"type\":\"sync\"}"))
                        // If no reply comes within 10 s, the timeout is handled as a lost
                        // connection, not as a cancellation.
                        val event = JSONObject(withTimeout(10_000) { inbox.receive() })
                        lastSync = System.currentTimeMillis()
                        mutable.update {
                            it.copy(
                                user = event.getString("user"),
                                online = true,
                                peerOnline = event.getBoolean("peer_online"),
                                call = parseCall(event.optJSONObject("call")),
                                status = null,
                            )
                        }
                        DiagnosticStore.signal(state.value.call?.status, true)
                        // About one sync round every 2 s plus the reply time.
                        delay(2_000)
                    }
                } catch (error: Exception) {
                    // A real cancellation is rethrown so the loop stops;
                    // TimeoutCancellationException is kept here so that it leads to a retry.
                    if (error is CancellationException && error !is TimeoutCancellationException) throw error
                    DiagnosticStore.signal(state.value.call?.status, false)
                    mutable.update {
                        it.copy(
                            user = api.identity,
                            online = false,
                            status = if (enrolled) "Nema veze sa serverom. Pokušavam ponovno…" else "Prijava je istekla ili opozvana. Unesite novi aktivacijski kod.",
                        )
                    }
                } finally {
                    // Runs on every exit, including cancellation, so no socket or channel from
                    // this round is left open.
                    socket?.cancel()
                    inbox.close()
                }
                delay(2_000)
            }
        }
    }

    fun reject(call: TestCall) {
        scope.launch {
            try {
                command("reject", call.id)
            } catch (error: Exception) {
                mutable.update { it.copy(status = "Odbijanje nije potvrđeno. Pokušajte ponovno.") }
            }
        }
    }

    fun begin(activity: ComponentActivity, incoming: TestCall? = null) {
        // A call starts only while the sync loop reports online and no other call is held.
        if (held || !state.value.online) return
        val attempt = Attempt(incoming)
        // held is set before prepare so that ensureMonitor below keeps the loop running even if
        // the screen is hidden.
        held = true
        if (!runtime.prepare(activity, attempt)) {
            held = false
            mutable.update { it.copy(status = "Otvorite aplikaciju i dopustite mikrofon i obavijesti prije poziva.") }
        } else ensureMonitor()
    }

    private inner class Attempt(private val incoming: TestCall?) : ManagedCall {
        private var ended = false
        private var joined = false
        var started = false
        /**
         * Holds the incoming call's id when answering; for a dial it is filled in from the
         * server's reply.
         */
        var id = incoming?.id
        val operation = UUID.randomUUID().toString()

        override suspend fun run(connect: (String, String) -> Unit) {
            started = true
            try {
                val action = if (incoming == null) "dial" else "accept"
                // An empty reply to dial or accept counts as a failure with code 409.
                val placed = command(action, id, operation) ?: throw ApiFailure(409)
                id = placed.id
                // Example: a dial at t=0 that has not joined by t=55 s fails with 503. A joined
                // call also fails if the last sync is more than 25 s old.
                val deadline = System.currentTimeMillis() + 55_000
                var connected = false
                // Follows the synced call state until the call can be joined, ends or stalls.
                while (currentCoroutineContext().isActive) {
                    if (ended) return
                    val activeId = id
                    val call = state.value.call
                    // Only the synced state of this attempt's call is acted on; other calls are
                    // ignored.
                    if (call != null && call.id == activeId) {
                        if (call.terminal) return
                        // connected makes sure the ticket is fetched and connect is called only
                        // once per attempt.
                        if (!connected && call.mayJoin(state.value.user, placed.id)) {
                            val ticket = api.authorized("/calls/$activeId/token", JSONObject())
                            // Any check that fails throws an IllegalStateException, which the
                            // generic catch below reports as a failed call.
                            check(ticket.getString("assurance") == "PHASE3_STAGING_ONLY")
                            check(ticket.getString("call_id") == activeId)
                            check(ticket.getInt("expires_in") in 1..120)
                            val server = ticket.getString("server_url")
                            val token = ticket.getString("participant_token")
                            check(ConnectionInput.validate(server, token) == null)
                            connect(server, token)
                            connected = true
                        }
                    }
                    if ((System.currentTimeMillis() > deadline && !connected) || System.currentTimeMillis() - lastSync > 25_000) {
                        throw ApiFailure(503)
                    }
                    delay(250)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the reasons "busy" and "offline" get their own messages; every other error,
                // failed ticket checks included, gets the generic one.
                val reason = (error as? ApiFailure)?.reason
                mutable.update {
                    it.copy(
                        status = when (reason) {
                            "busy" -> "Drugi korisnik je zauzet."
                            "offline" -> "Drugi korisnik treba otvoriti HX Talk."
                            else -> "Poziv nije uspio. Provjerite mrežu i pokušajte ponovno."
                        },
                    )
                }
                throw error
            }
        }

        override fun mediaConnected() {
            // Reported at most once and never after end; a failed report is ignored.
            if (joined || ended) return
            joined = true
            scope.launch {
                val activeId = id ?: return@launch
                try {
                    command("connected", activeId)
                } catch (error: Exception) {
                }
            }
        }

        /**
         * Safe to call more than once; held is cleared right away so a new begin is not blocked by
         * the reply to end.
         */
        override fun end() {
            if (ended) return
            ended = true
            held = false
            scope.launch {
                val activeId = id
                // A failed end command is ignored so completeTestCall always runs.
                if (activeId != null) runCatching { command("end", activeId) }
                runtime.completeTestCall()
                val latest = state.value.call
                // The status is replaced and the call cleared only if the latest synced call is
                // this one, it is terminal, and the status is one of these two strings.
                if (latest?.id == activeId && latest?.terminal == true && (state.value.status == "Poziv prekinut." || state.value.status == "Poziv nije uspješno završen.")) {
                    mutable.update { it.copy(status = "Poziv završen.", call = null) }
                }
            }
            // With held now false, a hidden screen has no reason to keep the sync loop running.
            if (!visible) {
                monitor?.cancel()
                monitor = null
            }
        }
    }

    companion object {
        private var singleton: TestCalling? = null

        /**
         * The first call creates the instance; later calls return the same one and their context
         * is not used.
         */
        fun get(context: Context): TestCalling =
            singleton ?: TestCalling(context).also { singleton = it }
    }
}
