package host

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import stub.server.Accounts
import stub.server.StubServer

/** The other phone's side of a call, through the server's call API and the media room. */
private val media = mutableMapOf<Peer, WebSocket>()

/** The peer's current call as the server shows it (a sync over the call events socket), or null. */
fun Peer.currentCall(): JSONObject? {
    val replies = LinkedBlockingQueue<String>()
    val socket = socket("/calls/events", object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(JSONObject().put("type", "sync").toString()) }
        override fun onMessage(webSocket: WebSocket, text: String) { if (!text.contains("call_changed")) replies.add(text) }
    }, mapOf("X-HX-Call-Events" to "1", "X-HX-Sync-Media" to "1"))
    val reply = replies.poll(10, TimeUnit.SECONDS) ?: error("no sync from the server")
    socket.close(1000, null)
    return JSONObject(reply).optJSONObject("call")
}

/** One call command (dial, accept, reject, invite, leave, end); returns the call the server answers. */
fun Peer.command(action: String, call: String? = currentCall()?.getString("id"), targets: List<String> = emptyList(), mode: String = "HEARING"): JSONObject =
    request("POST", "/calls/command", JSONObject().put("action", action).put("operation", UUID.randomUUID().toString())
        .put("mode", mode).apply {
            if (action != "dial") put("call_id", call ?: error("no call"))
            if (targets.isNotEmpty()) put("targets", JSONArray(targets))
        }).getJSONObject("call")

/** Joins the call's media room with a ticket, as the LiveKit client would. */
fun Peer.joinMedia(call: String = currentCall()!!.getString("id")) {
    val ticket = request("POST", "/calls/$call/token")
    val joined = LinkedBlockingQueue<String>()
    media.remove(this)?.close(1000, null)
    media[this] = client.newWebSocket(Request.Builder().url(ticket.getString("server_url") + "/rtc?access_token=" + ticket.getString("participant_token")).build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { if (JSONObject(text).optString("type") == "join") joined.add(text) }
        })
    joined.poll(10, TimeUnit.SECONDS) ?: error("media room not joined")
}

/** Leaves the media room (the connection only; the call goes on). */
fun Peer.leaveMedia() {
    media.remove(this)?.let { it.send(JSONObject().put("type", "leave").toString()); it.close(1000, null) }
}

/** Time passes on the servers (ring timeouts, metered credits); the phone's own clock is not moved. */
fun elapse(seconds: Long) {
    OkHttpClient().newCall(Request.Builder().url("https://localhost:29443/host/clock")
        .post(JSONObject().put("seconds", seconds).toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
}

internal val peers = mutableMapOf<String, Peer>()

/**
 * The start script's other phones: peer NUMBER signin [NAME] | dial NUMBER... [TEXT] | accept [TEXT] |
 * reject | join (its media) | invite NUMBER | leave | end | drop (leaves the media only).
 */
fun peerCommand(args: List<String>) {
    val number = args[0]
    val peer = peers[number] ?: Peer(number).also { if (args[1] != "signin") error("peer $number is not signed in") }
    fun account(phone: String) = peers[phone]?.account
        ?: synchronized(StubServer.lock) { Accounts.byPhone(phone)?.id } ?: error("no account for $phone")
    val call = when (args[1]) {
        "signin" -> {
            peers[number] = peer.signIn()
            args.getOrNull(2)?.let { peer.request("PUT", "/me/profile", JSONObject().put("display_name", it)) }
            null
        }
        "dial" -> peer.command("dial", targets = args.drop(2).filter { it.startsWith("+") }.map(::account),
            mode = args.drop(2).lastOrNull { !it.startsWith("+") } ?: "HEARING")
        "accept" -> peer.command("accept", mode = args.getOrNull(2) ?: "HEARING")
        "invite" -> peer.command("invite", targets = listOf(account(args[2])))
        "join" -> { peer.joinMedia(); null }
        "drop" -> { peer.leaveMedia(); null }
        else -> peer.command(args[1]).also { if (args[1] in setOf("leave", "end")) peer.leaveMedia() }
    }
    println("peer $number ${args[1]}: " + (call?.let { "call ${it.getString("status")}" } ?: "done"))
}
