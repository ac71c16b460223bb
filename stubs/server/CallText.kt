/* Call text part of the stub server (stand-in for the account server's in-call text room, under
 * /auth/v1/calls/{call} on the account origins): the call's text room (POST text-room: a member's
 * presence and the room), typed messages (POST messages, and POST speech/messages for members in
 * TEXT mode, whose text the speech part reads aloud), their delivery to the other members' event
 * sockets (WSS messages/events: ready, message; acks answered with acknowledged and the author's
 * receipts), typing and speaking activity, and the speech part's transcripts with their acks. Only
 * members who accepted the call may use its room. See StubServer.kt, Calls.kt, Speech.kt. */
package stub.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object CallText : Area {
    val LANGUAGES = setOf("hr", "en", "de", "es", "pt", "zh", "ja", "ko", "it")
    val VOICES = setOf("Adrian", "Trevor", "Cooper", "Yana", "Annika", "Kayla")

    class Message(val id: String, val author: String, val text: String, val voice: String?, val sequence: Long, recipients: List<String>) {
        /** Spoken messages: the language and voice that the speech part reads them in. */
        var language: String? = null
        var speaker: String? = null
        val recipients = recipients.associateWith { "pending" }.toMutableMap()
        val expires = nowSeconds() + 300
        fun receipt(): JSONObject = JSONObject().put("id", id).put("author", author).put("sequence", sequence)
            .put("recipients", jsonArray(recipients.map { (user, status) -> JSONObject().put("user", user).put("status", status) }))
        fun frame(room: String): JSONObject = JSONObject().put("type", "message").put("kind", "text").put("room", room)
            .put("id", id).put("author", author).put("text", text).put("sequence", sequence).put("expires_at", expires)
            .apply { voice?.let { put("sender_voice", it) } }
    }

    class Link(val user: String, val socket: WebSocket) { var activity = false }

    class Room(val call: String) {
        var sequence = 0L
        val messages = mutableListOf<Message>()
        /** When each member last asked for the room (its presence). */
        val seen = mutableMapOf<String, Long>()
        val links = mutableListOf<Link>()
        /** Active typing or speaking, by author and kind, until it expires. */
        val activity = linkedMapOf<Pair<String, String>, Long>()
        /** Transcripts, with the members who have acked each. */
        val transcripts = mutableListOf<Pair<JSONObject, MutableSet<String>>>()
    }

    private val rooms = mutableMapOf<String, Room>()

    override fun reset() { rooms.clear() }

    fun room(call: String): Room = rooms.getOrPut(call) { Room(call) }

    /** The message a member may read (its author's or one sent to it), or null. */
    fun message(call: String, author: String, id: String, reader: String): Message? =
        rooms[call]?.messages?.firstOrNull { it.id == id && it.author == author && (reader == author || reader in it.recipients) }

    /** The caller's member entry in a call that it accepted and that is under way, or a refusal. */
    fun member(req: Req, id: String, session: Session = Accounts.session(req)): Pair<Calls.Call, Calls.Member> {
        val call = Calls.find(id) ?: refuse(404, "unknown_call")
        val me = call.member(session.account.id) ?: refuse(404, "unknown_call")
        if (call.terminal) refuse(409, "call_over")
        if (me.state !in setOf("accepted", "joined")) refuse(403, "not_member")
        if (call.status !in setOf("accepted", "active")) refuse(409, "call_not_ready")
        return call to me
    }

    private fun connected(room: Room, user: String) =
        room.links.any { it.user == user } || (room.seen[user]?.let { System.currentTimeMillis() - it < 30_000 } ?: false)

    private fun roomJson(call: Calls.Call): JSONObject {
        val room = room(call.id)
        return JSONObject().put("id", call.id).put("status", if (call.status == "active") "active" else "waiting")
            .put("members", jsonArray(call.members.map { m ->
                val present = m.state in setOf("accepted", "joined")
                JSONObject().put("user", m.account.id).put("invitation", m.state).put("participating", present)
                    .put("connected", present && connected(room, m.account.id)).put("has_place", present || m.state == "invited")
            }))
    }

    override fun handle(req: Req): MockResponse? {
        req.match("POST", "/auth/v1/calls/{}/text-room")?.let { (id) ->
            val (call, me) = member(req, id)
            room(id).seen[me.account.id] = System.currentTimeMillis()
            return json(JSONObject().put("room", roomJson(call)).put("server_time", nowSeconds()))
        }
        req.match("POST", "/auth/v1/calls/{}/messages")?.let { (id) ->
            val (call, me) = member(req, id)
            return json(JSONObject().put("receipt", send(call, me, req.json).receipt()))
        }
        req.match("POST", "/auth/v1/calls/{}/speech/messages")?.let { (id) ->
            val (call, me) = member(req, id)
            val body = req.json
            if (me.mode != "TEXT") refuse(409, "not_text_mode")
            if (body.keySet() - setOf("language", "message", "voice") != emptySet<String>()) refuse(400, "fields")
            val language = body.text("language").takeIf { it in LANGUAGES } ?: refuse(400, "language")
            val voice = if (body.has("voice")) body.text("voice").takeIf { it in VOICES } ?: refuse(400, "voice") else null
            val message = send(call, me, body.optJSONObject("message") ?: refuse(400, "missing_message"))
            if (message.language == null) { message.language = language; message.speaker = voice }
            return json(JSONObject().put("receipt", message.receipt()).put("tts_status", "ready"))
        }
        req.match("GET", "/auth/v1/calls/{}/messages/events")?.let { (id) ->
            val session = Accounts.session(req)
            member(req, id, session)
            return events(id, session)
        }
        return null
    }

    private fun validText(text: String) = text.isNotBlank() && text.codePointCount(0, text.length) <= 4000 &&
        text.none { it.code < 0x20 && it !in "\n\r\t" }

    /** Takes a typed message and hands it to the other members; a retried one is answered as before. */
    private fun send(call: Calls.Call, me: Calls.Member, body: JSONObject): Message {
        if (body.keySet() - setOf("id", "kind", "text", "sender_voice") != emptySet<String>()) refuse(400, "fields")
        val id = body.text("id").takeIf { Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(it) } ?: refuse(400, "id")
        if (body.text("kind") != "text") refuse(400, "kind")
        val text = body.text("text").takeIf(::validText) ?: refuse(422, "text")
        val voice = if (body.has("sender_voice")) body.text("sender_voice").takeIf { it in setOf("male", "female") } ?: refuse(400, "sender_voice") else null
        val room = room(call.id)
        val author = me.account.id
        room.messages.firstOrNull { it.id == id && it.author == author }?.let { return if (it.text == text) it else refuse(409, "id_reused") }
        val others = call.members.filter { it !== me && it.state in setOf("accepted", "joined") }.map { it.account.id }
        val message = Message(id, author, text, voice, ++room.sequence, others).also { room.messages += it }
        room.links.filter { it.user in others }.forEach { it.socket.send(message.frame(call.id).toString()) }
        return message
    }

    /** A final transcript of [author]'s speech: every member's socket gets it (again on reconnect until acked). */
    fun transcript(call: String, author: String, segment: String, sequence: Long, text: String) {
        val frame = JSONObject().put("type", "transcript").put("kind", "transcript").put("call_id", call).put("room", call)
            .put("id", segment).put("author", author).put("revision", 1).put("segment_sequence", sequence).put("final", true).put("text", text)
        val room = room(call)
        room.transcripts += frame to mutableSetOf()
        room.links.forEach { it.socket.send(frame.toString()) }
    }

    /** The room's current activity to every socket that asked for it. */
    private fun activity(room: Room) {
        val now = System.currentTimeMillis()
        room.activity.values.removeIf { it <= now }
        val frame = JSONObject().put("type", "activity").put("room", room.call).put("ttl_ms", 5000)
            .put("items", jsonArray(room.activity.keys.take(8).map { (author, kind) -> JSONObject().put("author", author).put("kind", kind) }))
        room.links.filter { it.activity }.forEach { it.socket.send(frame.toString()) }
    }

    private fun events(id: String, session: Session): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        val user = session.account.id
        var link: Link? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StubServer.lock) {
            val room = room(id)
            link = Link(user, webSocket).also { room.links += it }
            webSocket.send(JSONObject().put("type", "ready").put("room", id).put("activity", 1).toString())
            // What this member hasn't acked yet comes again, and so do the receipts of its own messages.
            room.messages.filter { it.recipients[user] == "pending" }.forEach { webSocket.send(it.frame(id).toString()) }
            room.messages.filter { it.author == user && "delivered" in it.recipients.values }.takeIf { it.isNotEmpty() }?.let { own ->
                webSocket.send(JSONObject().put("type", "receipts").put("room", id).put("items", jsonArray(own.map { it.receipt() })).toString())
            }
            room.transcripts.filter { user !in it.second }.forEach { webSocket.send(it.first.toString()) }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(StubServer.lock) {
            val room = room(id)
            val frame = runCatching { JSONObject(text) }.getOrNull()
            val call = Calls.find(id)
            if (session.revoked) { webSocket.close(4401, "unauthorized"); return@synchronized }
            if (call == null || call.terminal || call.member(user)?.state !in setOf("accepted", "joined")) { webSocket.close(4403, "not_member"); return@synchronized }
            when (frame?.optString("type")?.takeIf { text.length <= 16_384 }) {
                "capabilities" -> { link?.activity = frame.opt("activity") == 1; if (link?.activity == true) activity(room) }
                "typing", "speaking" -> when (frame.opt("active")) {
                    true -> { room.activity[user to frame.getString("type")] = System.currentTimeMillis() + 5_000; activity(room) }
                    false -> { room.activity.remove(user to frame.getString("type")); activity(room) }
                    else -> webSocket.close(4400, "bad_frame")
                }
                "ack" -> {
                    val message = room.messages.firstOrNull { it.author == frame.optString("author") && it.id == frame.optString("id") && user in it.recipients }
                    webSocket.send(JSONObject().put("type", "acknowledged").put("acknowledged", message != null)
                        .put("author", frame.optString("author")).put("id", frame.optString("id")).toString())
                    if (message != null && message.recipients[user] == "pending") {
                        message.recipients[user] = "delivered"
                        val receipts = JSONObject().put("type", "receipts").put("room", id).put("items", jsonArray(listOf(message.receipt())))
                        room.links.filter { it.user == message.author }.forEach { it.socket.send(receipts.toString()) }
                    }
                }
                "transcript_ack" -> {
                    val held = room.transcripts.firstOrNull { (t, _) -> t.getString("author") == frame.optString("author") && t.getString("id") == frame.optString("id") }
                    if (held == null || frame.opt("revision") != held.first.get("revision")) { webSocket.close(4400, "bad_frame"); return@synchronized }
                    held.second += user
                    webSocket.send(JSONObject().put("type", "transcript_acknowledged").put("author", frame.getString("author"))
                        .put("id", frame.getString("id")).put("revision", frame.get("revision")).toString())
                }
                else -> webSocket.close(4400, "bad_frame")
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onFailure(webSocket, RuntimeException(), null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(StubServer.lock) {
            val room = room(id)
            room.links.remove(link)
            // A member who is gone types and speaks no more.
            if (room.links.none { it.user == user } && room.activity.keys.removeIf { it.first == user }) activity(room)
        }
    })
}
