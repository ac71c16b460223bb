/* Media part of the stub server (stand-in for the LiveKit media server, a device-level service that
 * isn't rebuilt): signalling only. Tickets issue participant tokens for a room; the app's LiveKit
 * stand-in (stubs/livekit) opens wss://<media host>/rtc?access_token=... and every member of a room
 * hears of the others' arrivals, departures, mute and speaking state. No audio is carried.
 * See StubServer.kt. */
package stub.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Media : Area {
    class Grant(val room: String, val identity: String, val name: String, val expires: Long)
    class Member(val identity: String, val name: String, val socket: WebSocket) {
        var muted = false
        var speaking = false
        fun json(): JSONObject = JSONObject().put("identity", identity).put("name", name).put("muted", muted)
    }

    private val grants = mutableMapOf<String, Grant>()
    private val rooms = mutableMapOf<String, MutableMap<String, Member>>()
    /** Told (under the server lock) whenever a room's members change: calls count media time from it. */
    val listeners = mutableListOf<(room: String) -> Unit>()

    override fun reset() { grants.clear(); rooms.clear() }

    /** A participant token for this room (what a media ticket hands out). */
    fun issue(room: String, identity: String, name: String = identity, seconds: Long = 600, token: String = Ids.credential()): String =
        token.also { grants[it] = Grant(room, identity, name, System.currentTimeMillis() + seconds * 1000) }

    fun members(room: String): List<String> = rooms[room]?.keys?.toList().orEmpty()
    fun muted(room: String, identity: String): Boolean? = rooms[room]?.get(identity)?.muted

    /** Ends the room for everyone in it (the media server closing it). */
    fun close(room: String, reason: String = "room_closed") {
        rooms.remove(room)?.values?.forEach { it.socket.send(JSONObject().put("type", "leave").put("reason", reason).toString()); it.socket.close(1000, reason) }
        listeners.forEach { it(room) }
    }

    /** Removes one member (e.g. one who left the call), telling the others. */
    fun remove(room: String, identity: String, reason: String = "removed") {
        val member = rooms[room]?.get(identity) ?: return
        member.socket.send(JSONObject().put("type", "leave").put("reason", reason).toString())
        member.socket.close(1000, reason)
        depart(room, member)
    }

    private fun depart(room: String, member: Member) {
        val members = rooms[room] ?: return
        if (members[member.identity] !== member) return
        members.remove(member.identity)
        broadcast(room, JSONObject().put("type", "participant_disconnected").put("identity", member.identity))
        if (members.isEmpty()) rooms.remove(room)
        listeners.forEach { it(room) }
    }

    private fun broadcast(room: String, frame: JSONObject, except: String? = null) {
        rooms[room]?.values?.filter { it.identity != except }?.forEach { it.socket.send(frame.toString()) }
    }

    private fun speakers(room: String) = JSONObject().put("type", "active_speakers")
        .put("identities", JSONArray(rooms[room]?.values?.filter { it.speaking }?.map { it.identity }.orEmpty()))

    override fun handle(req: Req): MockResponse? {
        req.match("GET", "/rtc") ?: return null
        val grant = grants[req.query["access_token"]]?.takeIf { it.expires > System.currentTimeMillis() } ?: refuse(401, "invalid_token")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            var member: Member? = null
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StubServer.lock) {
                val members = rooms.getOrPut(grant.room) { linkedMapOf() }
                // A second connection of the same identity replaces the first.
                members[grant.identity]?.let { old -> old.socket.close(1000, "replaced"); members.remove(grant.identity) }
                val joined = Member(grant.identity, grant.name, webSocket).also { member = it }
                webSocket.send(JSONObject().put("type", "join").put("room", grant.room).put("identity", grant.identity)
                    .put("name", grant.name).put("participants", JSONArray(members.values.map { it.json() })).toString())
                members[grant.identity] = joined
                broadcast(grant.room, JSONObject().put("type", "participant_connected").put("participant", joined.json()), except = grant.identity)
                listeners.forEach { it(grant.room) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StubServer.lock) {
                val me = member ?: return@synchronized
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
                when (frame.optString("type")) {
                    "mute" -> {
                        me.muted = frame.optBoolean("muted")
                        broadcast(grant.room, JSONObject().put("type", "track_muted").put("identity", me.identity).put("muted", me.muted))
                    }
                    "speaking" -> {
                        me.speaking = frame.optBoolean("speaking")
                        broadcast(grant.room, speakers(grant.room))
                    }
                    "leave" -> { webSocket.close(1000, "left"); depart(grant.room, me) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                synchronized(StubServer.lock) { member?.let { depart(grant.room, it) } }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                synchronized(StubServer.lock) { member?.let { depart(grant.room, it) } ?: Unit }
        })
    }
}
