/* Calls part of the stub server (stand-in for the account server's call signalling, /auth/v1/calls on the
 * account origins): the call state machine driven by POST /calls/command (dial, accept, reject, invite,
 * leave, end; ring timeout), media tickets for the media part's rooms (room = call id), and the
 * /calls/events websocket (sync with an optional media ticket, call_changed hints). Members count as
 * joined once they are in the call's media room; the credits part meters their media time. The host
 * may move the server's clock on (POST /host/clock {seconds}) for ring timeouts and metering.
 * See StubServer.kt. */
package stub.server

import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Calls : Area {
    const val RING_SECONDS = 45L
    /** An accepted call whose media never connects fails after this. */
    const val MEDIA_SECONDS = 60L
    const val INTERNET_ORIGIN_HOST = "auth-pilot.voice.example"
    const val INTERNET_LIVEKIT_URL = "wss://rtc-pilot.voice.example:8443"
    const val EXISTING_LIVEKIT_URL = "wss://livekit.voice.example"
    private val ACTIVE = setOf("invited", "accepted", "joined")
    private val TERMINAL = setOf("ended", "rejected", "cancelled", "timeout", "failed")

    class Member(val account: Account, var state: String, var mode: String?, val invitedBy: String?, var since: Long)

    class Call(val id: String, val caller: Account, var since: Long) {
        var status = "ringing"
        val members = mutableListOf<Member>()
        /** When the media room closes after the call is over. */
        var closeAt: Long? = null
        val terminal get() = status in TERMINAL
        fun member(account: String) = members.firstOrNull { it.account.id == account }
        fun joinable(account: String) = status in setOf("accepted", "active") && member(account)?.state in setOf("accepted", "joined")
    }

    private class Watcher(val session: Session, val socket: WebSocket)

    private var skew = 0L
    private val calls = mutableListOf<Call>()
    private val operations = mutableMapOf<String, Pair<String, String>>()
    private val watchers = mutableListOf<Watcher>()
    private var timer: Timer? = null

    /** The server's clock (the host may move it on). */
    fun now(): Long = System.currentTimeMillis() + skew

    init {
        Media.listeners += { room -> calls.firstOrNull { it.id == room }?.let(::mediaChanged) }
    }

    override fun reset() { calls.clear(); operations.clear(); watchers.clear() }

    /** A call by its id (the text and speech parts read its members). */
    fun find(id: String): Call? = calls.firstOrNull { it.id == id }

    /** The call an account sees: its newest one, unless that goes on without it. */
    private fun current(account: String): Call? = calls.lastOrNull { it.member(account) != null }
        ?.takeIf { it.terminal || it.member(account)!!.state in ACTIVE }

    private fun busy(account: String) = calls.any { !it.terminal && it.member(account)?.state in ACTIVE }

    fun Call.json(viewer: String): JSONObject {
        val me = member(viewer)
        val present = members.filter { it.state in ACTIVE }
        return JSONObject().put("id", id).put("caller", caller.id).put("status", status)
            // Leaving is offered while the call would go on for at least two others.
            .put("can_leave", !terminal && me?.state in setOf("accepted", "joined") && present.count { it !== me } >= 2)
            .put("can_invite", status == "active" && me?.state == "joined" && members.size < 4)
            .put("late_invites", true)
            .put("participants", jsonArray(members.map { m ->
                JSONObject().put("account_id", m.account.id).put("state", m.state)
                    .put("paused", Credits.paused(m.account.id))
                    .apply {
                        m.mode?.let { put("mode", it) }
                        m.account.displayName?.let { put("display_name", it) }
                        m.invitedBy?.let { put("invited_by", it) }
                    }
            }))
    }

    /** A media ticket for the call's room; the URL is the media origin of the account origin asked. */
    private fun ticket(call: Call, account: Account, host: String): JSONObject = JSONObject()
        .put("assurance", "AUTH_ACCOUNT_CALL").put("call_id", call.id).put("expires_in", 20)
        .put("server_url", if (host == INTERNET_ORIGIN_HOST) INTERNET_LIVEKIT_URL else EXISTING_LIVEKIT_URL)
        .put("participant_token", Media.issue(call.id, account.id, account.displayName ?: account.phone, 20))
        .put("can_publish", !Credits.paused(account.id))

    override fun handle(req: Req): MockResponse? {
        req.match("POST", "/host/clock")?.let {
            skew += req.json.getLong("seconds") * 1000
            tick()
            return json(JSONObject().put("now", now()))
        }
        if (!req.path.startsWith("/auth/v1/calls")) return null
        req.match("POST", "/auth/v1/calls/command")?.let { return json(command(Accounts.session(req), req)) }
        req.match("POST", "/auth/v1/calls/{}/token")?.let { (id) ->
            val account = Accounts.session(req).account
            val call = calls.firstOrNull { it.id == id && it.member(account.id) != null } ?: refuse(404, "unknown_call")
            settle(call)
            if (!call.joinable(account.id)) refuse(409, "not_joinable")
            return json(ticket(call, account, req.host))
        }
        req.match("GET", "/auth/v1/calls/events")?.let { return events(Accounts.session(req), req.host) }
        return null
    }

    private fun command(session: Session, req: Req): JSONObject {
        start()
        val body = req.json
        val self = session.account
        val action = body.text("action")
        val operation = body.text("operation")
        val mode = body.text("mode")
        if (action !in setOf("dial", "accept", "reject", "invite", "leave", "end")) refuse(400, "action")
        if (!Regex("[0-9a-f-]{36}").matches(operation)) refuse(400, "operation")
        if (mode !in setOf("HEARING", "TEXT")) refuse(400, "mode")
        val targets = body.optJSONArray("targets")?.let { list -> (0 until list.length()).map { list.optString(it) } }.orEmpty()
        // A retried operation is answered with the call's state now, without acting twice.
        operations["${self.id}:$operation"]?.let { (done, id) ->
            if (done != action) refuse(409, "operation_reused")
            return reply(calls.first { it.id == id }, self.id, action, req)
        }
        if (action == "dial") {
            if (targets.size !in 1..3 || targets.toSet().size != targets.size || self.id in targets) refuse(400, "targets")
            val invited = targets.map { Accounts.account(it) ?: refuse(404, "unknown_target") }
            if (busy(self.id)) refuse(409, "busy")
            if (invited.any { busy(it.id) }) refuse(409, "target_busy")
            val call = Call(Ids.uuid(), self, now())
            call.members += Member(self, "accepted", mode, null, now())
            invited.forEach { call.members += Member(it, "invited", null, null, now()) }
            calls += call
            return done(call, self.id, action, operation, req)
        }
        val call = calls.firstOrNull { it.id == body.text("call_id") } ?: refuse(404, "unknown_call")
        settle(call)
        val me = call.member(self.id) ?: refuse(404, "unknown_call")
        if (call.terminal) refuse(409, "call_over")
        when (action) {
            "accept" -> {
                if (me.state != "invited") refuse(409, "not_invited")
                if (calls.any { it !== call && !it.terminal && it.member(self.id)?.state in ACTIVE }) refuse(409, "busy")
                me.state = "accepted"; me.mode = mode; me.since = now()
                if (call.status == "ringing") { call.status = "accepted"; call.since = now() }
            }
            "reject" -> {
                if (me.state != "invited") refuse(409, "not_invited")
                me.state = "rejected"
            }
            "invite" -> {
                if (call.status != "active" || me.state != "joined") refuse(409, "not_joined")
                if (targets.size != 1 || call.members.size >= 4) refuse(409, "capacity")
                val target = Accounts.account(targets[0]) ?: refuse(404, "unknown_target")
                if (call.member(target.id) != null) refuse(409, "already_present")
                if (busy(target.id)) refuse(409, "target_busy")
                call.members += Member(target, "invited", null, self.id, now())
            }
            "leave" -> {
                if (me.state !in setOf("accepted", "joined")) refuse(409, "not_present")
                me.state = "left"
                Media.remove(call.id, self.id, "left")
            }
            "end" -> {
                if (me.state !in setOf("accepted", "joined")) refuse(409, "not_present")
                finish(call, if (call.status == "ringing") "cancelled" else "ended")
            }
        }
        settle(call)
        return done(call, self.id, action, operation, req)
    }

    private fun done(call: Call, account: String, action: String, operation: String, req: Req): JSONObject {
        operations["$account:$operation"] = action to call.id
        changed(call)
        return reply(call, account, action, req)
    }

    private fun reply(call: Call, account: String, action: String, req: Req): JSONObject = JSONObject().put("call", call.json(account)).apply {
        if (action == "accept" && req.header("X-HX-Accept-Media") == "1" && call.joinable(account)) {
            put("media_ticket", ticket(call, call.member(account)!!.account, req.host))
        }
    }

    /** Ends the call: those still in it leave, and its media room closes shortly after. */
    private fun finish(call: Call, status: String) {
        call.status = status
        call.members.filter { it.state in setOf("accepted", "joined") }.forEach { it.state = "left" }
        call.members.filter { it.state == "invited" }.forEach { it.state = if (status == "timeout") "timeout" else "left" }
        call.closeAt = now() + 2_000
    }

    /** Applies time and membership to the call's status; true when something changed. */
    private fun settle(call: Call): Boolean {
        if (call.terminal) return false
        val before = call.status to call.members.map { it.state }
        call.members.filter { it.state == "invited" && now() - it.since >= RING_SECONDS * 1000 }.forEach { it.state = "timeout" }
        val others = call.members.filter { it.account != call.caller }
        val present = call.members.count { it.state in setOf("accepted", "joined") }
        val ringing = call.members.any { it.state == "invited" }
        when {
            call.status == "ringing" && !ringing && others.none { it.state in setOf("accepted", "joined") } ->
                finish(call, if (others.all { it.state == "rejected" }) "rejected" else "timeout")
            call.status == "ringing" && call.member(call.caller.id)?.state !in setOf("accepted", "joined") -> finish(call, "cancelled")
            call.status != "ringing" && present < 2 && !ringing -> finish(call, "ended")
            call.status == "accepted" && now() - call.since >= MEDIA_SECONDS * 1000 -> finish(call, "failed")
        }
        return before != (call.status to call.members.map { it.state })
    }

    /** Members in the call's media room count as joined; two joined make the call active. */
    private fun mediaChanged(call: Call) {
        if (call.terminal) return
        val inRoom = Media.members(call.id).toSet()
        call.members.filter { it.state == "accepted" && it.account.id in inRoom }.forEach { it.state = "joined" }
        if (call.status == "accepted" && call.members.count { it.state == "joined" } >= 2) call.status = "active"
        settle(call)
        changed(call)
        meter()
    }

    /** Speech is processed (and metered) for the joined members of active calls. */
    private fun meter() {
        val connected = calls.filter { it.status == "active" }.flatMap { call ->
            Media.members(call.id).filter { call.member(it)?.state == "joined" }
        }.toSet()
        Credits.meter(connected).forEach(::walletChanged)
    }

    /** A wallet paused or resumed: the calls showing its owner change. */
    fun walletChanged(account: String) {
        calls.filter { !it.terminal && it.member(account) != null }.forEach(::changed)
    }

    /** The calls, oldest first, for the incoming part (stubs/server/Incoming.kt), which reads them. */
    val all: List<Call> get() = calls
    /** Told (under the server lock) of every change of a call: the incoming part's notices and pushes. */
    val listeners = mutableListOf<(Call) -> Unit>()

    private fun changed(call: Call) {
        listeners.forEach { it(call) }
        val accounts = call.members.map { it.account.id }.toSet()
        watchers.filter { it.session.account.id in accounts }.forEach { it.socket.send(JSONObject().put("type", "call_changed").toString()) }
    }

    /** Once a second: ring timeouts, media closing after a call ends, and metered credits. */
    private fun tick() {
        calls.filter { it.closeAt?.let { at -> now() >= at } == true }.forEach { it.closeAt = null; Media.close(it.id, "call_ended") }
        calls.filter { settle(it) }.forEach(::changed)
        meter()
    }

    private fun start() {
        if (timer == null) timer = fixedRateTimer("hx-stub-calls", daemon = true, period = 1_000) {
            synchronized(StubServer.lock) { runCatching { tick() }.onFailure { System.err.println("[stub] calls: $it") } }
        }
    }

    private fun events(session: Session, host: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var watcher: Watcher? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StubServer.lock) {
            start()
            watcher = Watcher(session, webSocket).also { watchers += it }
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StubServer.lock) {
            val frame = runCatching { JSONObject(text) }.getOrNull()
            if (session.revoked) { webSocket.close(4401, "unauthorized"); return@synchronized }
            if (text.length > 16_384 || frame?.optString("type") != "sync") { webSocket.close(4400, "bad_frame"); return@synchronized }
            val account = session.account
            val call = current(account.id)?.also(::settle)
            val reply = JSONObject().put("account_id", account.id).put("session_id", session.id)
                .put("call", call?.json(account.id) ?: JSONObject.NULL).put("call_events", 1).put("sync_media", 1)
            val wanted = frame.opt("media_for") as? String
            if (wanted != null && call != null && wanted == call.id && call.joinable(account.id)) reply.put("media_ticket", ticket(call, account, host))
            webSocket.send(reply.toString())
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onFailure(webSocket, RuntimeException(), null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(StubServer.lock) {
            watchers.remove(watcher)
            Unit
        }
    })
}
