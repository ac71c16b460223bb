/* Staging part of the stub server (stand-in for the FAZA 3A staging API at
 * https://api.voicelink.example/staging/v3 and the development page's staging room access at
 * https://api.app.example/staging/rooms/{room}/token): the two test users motorola and samsung,
 * one-time activation codes, refresh with rotation (a reused credential revokes the device), calls
 * (dial/accept/reject/connected/end, idempotent per operation) with media tickets from Media, the
 * events websocket (presence and the current call on each sync), and the text rooms (rooms,
 * invitations, join/heartbeat/leave, messages with delivery receipts over each room's websocket).
 * Codes, credentials and tickets an administrator would hand out are read under /host/.
 * See StubServer.kt. */
package stub.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all staging state in the object's maps and lists, which reset() empties, and routes each
 * request by host and path: /host/ paths go to the administrator handouts, the room-access host
 * goes to roomAccess, and paths under BASE on the API host run expire() and then api(), which
 * hands anything it does not match to rooms(). The events, command, call-token and rooms requests
 * resolve their user through user(), which accepts the bearer's access token only while it is
 * unexpired and its device is not revoked. Call timeouts are applied lazily, by expire() before
 * each API request and on each events sync. finish() stamps the end time that current() uses to
 * keep showing a call for 30 s. Each rooms request first settles every room's expired deliveries,
 * and receipt frames go to the author's sockets in that room. The websocket callbacks take
 * StubServer.lock before they touch this state.
 */
object Staging : Area {
    private const val BASE = "/staging/v3"
    private const val ACCESS_SECONDS = 300L
    private const val MEDIA_URL = "wss://media.example"
    private val users = listOf("motorola", "samsung")
    private val credentialForm = Regex("[A-Za-z0-9_-]{43}")
    private val uuidForm = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    class Device(val user: String, var refresh: String) {
        var previous: String? = null
        var revoked = false
        val retired = mutableSetOf<String>()
    }
    class Access(val device: Device, val expires: Long)
    class Call(val id: String, val caller: String, val callee: String) {
        var status = "ringing"
        val created = System.currentTimeMillis()
        var accepted = 0L
        var ended = 0L
        val connected = mutableSetOf<String>()
        val room get() = "hx-call-$id"
        val terminal get() = status in setOf("ended", "rejected", "cancelled", "timeout", "failed")
        fun json(): JSONObject = JSONObject().put("id", id).put("caller", caller).put("callee", callee).put("status", status)
    }

    private val codes = mutableMapOf<String, String>()
    private val devices = mutableListOf<Device>()
    private val access = mutableMapOf<String, Access>()
    private val calls = mutableListOf<Call>()
    private val operations = mutableMapOf<String, Call>()
    /** Open events sockets and the time of their last sync, by user. */
    private val presence = mutableMapOf<WebSocket, Pair<String, Long>>()
    /** Administrator credentials of the development page's room access, by identity. */
    private val credentials = mutableMapOf<String, String>()

    override fun reset() {
        codes.clear(); devices.clear(); access.clear(); calls.clear(); operations.clear(); presence.clear()
        credentials.clear(); rooms.clear()
    }

    /** Refusal in the staging API's form: {"detail": reason}. */
    private fun fail(code: Int, detail: String): Nothing = throw Reply(json(JSONObject().put("detail", detail), code))

    /** A participant token shaped like a signed token (header.payload.signature). */
    private fun ticket(room: String, identity: String, name: String, seconds: Long): String =
        Media.issue(room, identity, name, seconds, token = "${Ids.token(12)}.${Ids.credential()}.${Ids.token(32)}")

    override fun handle(req: Req): MockResponse? = when {
        req.path.startsWith("/host/") -> host(req)
        req.host == "api.app.example" && req.path.startsWith("/staging/rooms/") -> roomAccess(req)
        req.host == "api.voicelink.example" && req.path.startsWith("$BASE/") -> { expire(); api(req) }
        else -> null
    }

    /** What an administrator hands out: activation codes, room-access credentials, room tickets. */
    private fun host(req: Req): MockResponse? {
        req.match("GET", "/host/activation")?.let {
            val user = req.query["user"]?.takeIf { it in users } ?: refuse(400, "user")
            return json(JSONObject().put("code", Ids.token(9).also { codes[it] = user }))
        }
        req.match("GET", "/host/staging-credential")?.let {
            val identity = req.query["identity"] ?: refuse(400, "identity")
            val credential = Ids.uuid().replace("-", "") + Ids.uuid().replace("-", "")
            credentials[credential] = identity
            return json(JSONObject().put("credential", credential))
        }
        req.match("GET", "/host/room-token")?.let {
            val room = req.query["room"] ?: refuse(400, "room")
            val identity = req.query["identity"] ?: refuse(400, "identity")
            // A ticket handed out age seconds ago (an administrator's older provisioning).
            val issued = nowSeconds() - (req.query["age"]?.toLong() ?: 0L)
            val expires = issued + 60
            return json(JSONObject().put("assurance", "ADMIN_PROVISIONED_STAGING_ONLY").put("server_url", MEDIA_URL)
                .put("room", room).put("identity", identity).put("issued_at", issued).put("expires_at", expires)
                .put("participant_token", ticket(room, identity, identity, (expires - nowSeconds()).coerceAtLeast(0))))
        }
        return null
    }

    private fun roomAccess(req: Req): MockResponse? {
        val (room) = req.match("POST", "/staging/rooms/{}/token") ?: return null
        val identity = credentials[req.bearer] ?: refuse(401, "unauthorized")
        if (!Regex("hx-[a-z0-9-]{1,40}").matches(room)) refuse(404, "room")
        return json(JSONObject().put("assurance", "ADMIN_PROVISIONED_STAGING_ONLY").put("expires_in", 60)
            .put("server_url", MEDIA_URL).put("participant_token", ticket(room, identity, identity, 60)))
    }

    private fun grant(device: Device): MockResponse {
        val token = Ids.credential()
        access[token] = Access(device, System.currentTimeMillis() + ACCESS_SECONDS * 1000)
        return json(JSONObject().put("user", device.user).put("access_token", token).put("expires_in", ACCESS_SECONDS))
    }

    private fun revoke(device: Device) {
        device.revoked = true
        access.values.removeAll { it.device === device }
    }

    /** The caller's user, from a live access token, or a 401 refusal. */
    private fun user(req: Req): String = access[req.bearer]?.takeIf { it.expires > System.currentTimeMillis() && !it.device.revoked }
        ?.device?.user ?: fail(401, "unauthorized")

    private fun peer(user: String) = users.first { it != user }

    private fun online(user: String): Boolean =
        presence.values.any { (who, synced) -> who == user && System.currentTimeMillis() - synced < 10_000 }

    /** Unanswered calls time out after 30 s; an accepted call whose media never connects fails after 60 s. */
    private fun expire() {
        val now = System.currentTimeMillis()
        calls.filter { !it.terminal }.forEach {
            if (it.status == "ringing" && now - it.created > 30_000) finish(it, "timeout")
            if (it.status == "accepted" && now - it.accepted > 60_000) finish(it, "failed")
        }
    }

    private fun finish(call: Call, status: String) {
        call.status = status
        call.ended = System.currentTimeMillis()
        // An ended call's participants leave its room themselves; one that never connected is closed.
        if (status in setOf("timeout", "failed")) Media.close(call.room, "call_$status")
    }

    /** The user's latest call while it runs and for 30 s after it ended. */
    private fun current(user: String): Call? = calls.lastOrNull { user == it.caller || user == it.callee }
        ?.takeIf { !it.terminal || System.currentTimeMillis() - it.ended < 30_000 }

    private fun api(req: Req): MockResponse? {
        val body by lazy { req.json }
        req.match("POST", "$BASE/activate")?.let {
            val refresh = body.text("refresh")
            if (!credentialForm.matches(refresh) || devices.any { refresh == it.refresh || refresh in it.retired }) fail(400, "refresh")
            // One-time: a code is spent by its first use, right or wrong.
            val user = codes.remove(body.text("code")) ?: fail(403, "invalid_code")
            return grant(Device(user, refresh).also { devices += it })
        }
        req.match("POST", "$BASE/refresh")?.let {
            val previous = body.text("previous")
            val following = body.text("following")
            if (!credentialForm.matches(previous) || !credentialForm.matches(following)) fail(400, "credential")
            devices.firstOrNull { !it.revoked && it.refresh == previous }?.let { device ->
                device.previous = previous
                device.retired += previous
                device.refresh = following
                return grant(device)
            }
            // A retried rotation (the answer was lost) proposes the same credential again.
            devices.firstOrNull { !it.revoked && it.previous == previous && it.refresh == following }?.let { return grant(it) }
            // Any other use of a spent credential means it was copied: the device is revoked.
            devices.firstOrNull { previous in it.retired }?.let(::revoke)
            fail(401, "invalid_refresh")
        }
        req.match("GET", "$BASE/events")?.let { return events(user(req)) }
        req.match("POST", "$BASE/command")?.let { return json(JSONObject().put("call", command(user(req), body).json())) }
        req.match("POST", "$BASE/calls/{}/token")?.let { (id) ->
            val user = user(req)
            val call = calls.firstOrNull { it.id == id } ?: fail(404, "unavailable")
            if (user != call.caller && user != call.callee) fail(403, "unavailable")
            if (call.status !in setOf("accepted", "active")) fail(409, "unavailable")
            return json(JSONObject().put("assurance", "PHASE3_STAGING_ONLY").put("call_id", id).put("expires_in", 60)
                .put("server_url", MEDIA_URL)
                .put("participant_token", Media.issue(call.room, user, user.replaceFirstChar(Char::uppercase), 60)))
        }
        return rooms(req)
    }

    private fun command(user: String, body: JSONObject): Call {
        val action = body.text("action")
        val operation = body.text("operation")
        if (!uuidForm.matches(operation)) fail(400, "operation")
        if (action == "dial") {
            operations["$user|$operation"]?.let { return it }
            if (!online(peer(user))) fail(409, "offline")
            if (calls.any { !it.terminal && (it.caller in listOf(user, peer(user)) || it.callee in listOf(user, peer(user))) }) fail(409, "busy")
            return Call(Ids.uuid(), user, peer(user)).also { calls += it; operations["$user|$operation"] = it }
        }
        val call = calls.firstOrNull { it.id == body.text("call_id") } ?: fail(404, "unavailable")
        if (user != call.caller && user != call.callee) fail(403, "unavailable")
        if (call.terminal) return call
        when (action) {
            "accept" -> when {
                user == call.callee && call.status == "ringing" -> { call.status = "accepted"; call.accepted = System.currentTimeMillis() }
                user == call.callee && call.status in setOf("accepted", "active") -> Unit
                else -> fail(409, "unavailable")
            }
            "reject" -> if (user == call.callee && call.status == "ringing") finish(call, "rejected") else fail(409, "unavailable")
            "connected" -> {
                if (call.status !in setOf("accepted", "active")) fail(409, "unavailable")
                call.connected += user
                if (call.connected.size == 2) call.status = "active"
            }
            "end" -> finish(call, if (call.status != "ringing") "ended" else if (user == call.caller) "cancelled" else "rejected")
            else -> fail(400, "action")
        }
        return call
    }

    private fun events(user: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StubServer.lock) {
            presence[webSocket] = user to 0L
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StubServer.lock) {
            if (runCatching { JSONObject(text).getString("type") }.getOrNull() != "sync") return@synchronized
            presence[webSocket] = user to System.currentTimeMillis()
            expire()
            webSocket.send(JSONObject().put("user", user).put("peer_online", online(peer(user)))
                .put("call", current(user)?.json() ?: JSONObject.NULL).toString())
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(StubServer.lock) { presence.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(StubServer.lock) { presence.remove(webSocket) }
        }
    })

    // --- Text rooms -------------------------------------------------------------------------------

    class Member(val user: String, var invitation: String) {
        var participating = false
        var beat = 0L
        var place = true
        val connected get() = participating && System.currentTimeMillis() - beat < 60_000
        fun json(): JSONObject = JSONObject().put("user", user).put("invitation", invitation)
            .put("participating", participating).put("connected", connected).put("has_place", place)
    }
    class Message(val id: String, val author: String, val text: String, val voice: String?, val sequence: Long, val recipients: MutableMap<String, String>) {
        val expires = nowSeconds() + 300
        fun receipt(): JSONObject = JSONObject().put("id", id).put("author", author).put("sequence", sequence)
            .put("recipients", jsonArray(recipients.map { (user, status) -> JSONObject().put("user", user).put("status", status) }))
        fun frame(): JSONObject = JSONObject().put("type", "message").put("id", id).put("author", author).put("text", text)
            .put("sequence", sequence).put("kind", "text").put("expires_at", expires).apply { voice?.let { put("sender_voice", it) } }
    }
    class Room(val id: String) {
        val members = linkedMapOf<String, Member>()
        val messages = mutableListOf<Message>()
        val sockets = mutableMapOf<WebSocket, String>()
        var closed = false
        val status: String get() {
            val present = members.values.filter { it.participating }
            return when {
                closed -> "closed"
                present.size >= 2 -> if (present.all { it.connected }) "active" else "grace"
                else -> "waiting"
            }
        }
        fun json(): JSONObject = JSONObject().put("id", id).put("status", status).put("server_time", nowSeconds())
            .put("members", jsonArray(members.values.map { it.json() }))
    }

    private val rooms = linkedMapOf<String, Room>()

    private fun roomReply(room: Room) = json(JSONObject().put("room", room.json()).put("server_time", nowSeconds()))

    private fun send(room: Room, user: String, frame: JSONObject) =
        room.sockets.filterValues { it == user }.keys.forEach { it.send(frame.toString()) }

    /** Pending deliveries end as expired after 300 s, or with the reason when the recipient or room is gone. */
    private fun settle(room: Room, reason: String? = null, user: String? = null) {
        for (message in room.messages) {
            val ending = reason ?: "expired".takeIf { message.expires <= nowSeconds() } ?: continue
            val due = message.recipients.filter { it.value == "pending" && (user == null || it.key == user) }.keys
            if (due.isEmpty()) continue
            due.forEach { message.recipients[it] = ending }
            send(room, message.author, JSONObject().put("type", "receipts").put("items", JSONArray().put(message.receipt())))
        }
    }

    private fun close(room: Room) {
        settle(room, "room_closed")
        room.closed = true
        room.sockets.keys.toList().forEach { it.close(1000, "room_closed") }
    }

    private fun rooms(req: Req): MockResponse? {
        if (!req.path.startsWith("$BASE/rooms")) return null
        val user = user(req)
        rooms.values.forEach { settle(it) }
        req.match("GET", "$BASE/rooms")?.let {
            val mine = rooms.values.filter { !it.closed && it.members[user]?.invitation in setOf("pending", "accepted") }
            return json(JSONObject().put("rooms", jsonArray(mine.map { it.json() })))
        }
        req.match("POST", "$BASE/rooms")?.let {
            val body = req.json
            val list = body.optJSONArray("targets") ?: body.optJSONArray("invitees") ?: fail(400, "targets")
            val targets = (0 until list.length()).map { list.getString(it) }
            if (targets.isEmpty() || targets.size > 3 || targets.distinct().size != targets.size || user in targets) fail(422, "targets")
            if (targets.any { it !in users }) fail(404, "unknown_user")
            val room = Room(Ids.uuid())
            room.members[user] = Member(user, "accepted").apply { participating = true; beat = System.currentTimeMillis() }
            targets.forEach { room.members[it] = Member(it, "pending") }
            rooms[room.id] = room
            return roomReply(room)
        }
        req.match("GET", "$BASE/rooms/{}/events")?.let { (id) ->
            val room = rooms[id] ?: fail(404, "room")
            if (room.members[user]?.participating != true || room.closed) fail(403, "forbidden")
            return MockResponse().withWebSocketUpgrade(roomSocket(room, user))
        }
        val (id) = req.match("GET", "$BASE/rooms/{}") ?: req.match("POST", "$BASE/rooms/{}/join")
            ?: req.match("POST", "$BASE/rooms/{}/heartbeat") ?: req.match("POST", "$BASE/rooms/{}/leave")
            ?: req.match("POST", "$BASE/rooms/{}/accept") ?: req.match("POST", "$BASE/rooms/{}/decline")
            ?: req.match("POST", "$BASE/rooms/{}/invitations") ?: req.match("POST", "$BASE/rooms/{}/messages") ?: return null
        val room = rooms[id] ?: fail(404, "room")
        val me = room.members[user] ?: fail(403, "forbidden")
        if (req.method == "GET") return roomReply(room)
        if (room.closed) fail(409, "room_closed")
        when (req.path.substringAfterLast('/')) {
            "join" -> { if (me.invitation != "accepted") fail(409, "invitation"); me.participating = true; me.beat = System.currentTimeMillis() }
            "heartbeat" -> { if (!me.participating) fail(409, "not_participating"); me.beat = System.currentTimeMillis() }
            "accept" -> {
                if (me.invitation != "pending") fail(409, "invitation")
                me.invitation = "accepted"; me.participating = true; me.beat = System.currentTimeMillis()
            }
            "decline", "leave" -> {
                if (req.path.endsWith("decline")) {
                    if (me.invitation != "pending") fail(409, "invitation")
                    me.invitation = "declined"; me.place = false
                } else {
                    if (!me.participating) fail(409, "not_participating")
                    me.participating = false
                    settle(room, "member_left", user)
                    room.sockets.filterValues { it == user }.keys.forEach { it.close(1000, "left") }
                }
                // A room that nobody takes part in, or that can no longer have two people, closes.
                val possible = room.members.values.count { it.invitation in setOf("pending", "accepted") }
                if (room.members.values.none { it.participating } || possible < 2) close(room)
            }
            "invitations" -> {
                val invitee = req.json.text("user")
                if (invitee !in users) fail(404, "unknown_user")
                if (room.members.containsKey(invitee) || room.members.values.count { it.place } >= 4) fail(409, "no_place")
                if (!me.participating) fail(403, "forbidden")
                room.members[invitee] = Member(invitee, "pending")
            }
            "messages" -> return json(message(room, me, req.json))
        }
        return roomReply(room)
    }

    private fun message(room: Room, me: Member, body: JSONObject): JSONObject {
        if (!me.participating) fail(403, "forbidden")
        val id = body.text("id")
        if (!uuidForm.matches(id)) fail(400, "id")
        if (body.text("kind") != "text") fail(400, "kind")
        val text = body.text("text")
        if (text.isBlank() || text.codePointCount(0, text.length) > 4000) fail(422, "text")
        val voice = body.opt("sender_voice")?.let { it as? String ?: fail(400, "sender_voice") }
        if (voice != null && voice !in setOf("male", "female")) fail(400, "sender_voice")
        room.messages.firstOrNull { it.author == me.user && it.id == id }?.let { return JSONObject().put("receipt", it.receipt()) }
        val recipients = room.members.values.filter { it.participating && it.user != me.user }.associateTo(linkedMapOf()) { it.user to "pending" }
        val message = Message(id, me.user, text, voice, room.messages.size + 1L, recipients)
        room.messages += message
        recipients.keys.forEach { send(room, it, message.frame()) }
        return JSONObject().put("receipt", message.receipt())
    }

    private fun roomSocket(room: Room, user: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StubServer.lock) {
            room.sockets[webSocket] = user
            webSocket.send(JSONObject().put("type", "ready").put("room", room.id).toString())
            // What is still waiting for this member is delivered again.
            room.messages.filter { it.recipients[user] == "pending" }.forEach { webSocket.send(it.frame().toString()) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StubServer.lock) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
            if (frame.optString("type") != "ack") return@synchronized
            val message = room.messages.firstOrNull { it.author == frame.optString("author") && it.id == frame.optString("id") }
            val known = message != null && message.recipients.containsKey(user)
            if (message != null && message.recipients[user] == "pending") {
                message.recipients[user] = "delivered"
                send(room, message.author, JSONObject().put("type", "receipts").put("items", JSONArray().put(message.receipt())))
            }
            webSocket.send(JSONObject().put("type", "acknowledged").put("author", frame.optString("author"))
                .put("id", frame.optString("id")).put("acknowledged", known).toString())
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(StubServer.lock) { room.sockets.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(StubServer.lock) { room.sockets.remove(webSocket) }
        }
    }
}
