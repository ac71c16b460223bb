package host

import java.util.Timer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.fixedRateTimer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.shadows.ShadowAudioTrack
import stub.device.Microphone
import stub.server.Accounts
import stub.server.StubServer

/**
 * The other phone's side of a call's text room, through the server: its presence and event socket
 * (it acks what it receives, as the app does), typed and spoken messages, typing.
 */
class PeerText(val peer: Peer, val call: String) {
    /** Every frame the server sent, in order. */
    val frames = CopyOnWriteArrayList<JSONObject>()
    private lateinit var socket: WebSocket

    fun open(): PeerText {
        peer.request("POST", "/calls/$call/text-room")
        socket = peer.socket("/calls/$call/messages/events", object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = JSONObject(text).also(frames::add)
                when (frame.getString("type")) {
                    "ready" -> webSocket.send("""{"type":"capabilities","activity":1}""")
                    "message" -> webSocket.send(JSONObject().put("type", "ack").put("author", frame.getString("author")).put("id", frame.getString("id")).toString())
                    "transcript" -> webSocket.send(JSONObject().put("type", "transcript_ack").put("author", frame.getString("author"))
                        .put("id", frame.getString("id")).put("revision", frame.getInt("revision")).toString())
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { frames += JSONObject().put("type", "closed").put("code", code) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { frames += JSONObject().put("type", "closed").put("code", response?.code ?: 0) }
        })
        repeat(100) { if (seen("ready") != null) return this; Thread.sleep(100) }
        error("the text room of $call is not ready: $frames")
    }

    /** The first frame of this type that passes [check], or null (yet). */
    fun seen(type: String, check: (JSONObject) -> Boolean = { true }): JSONObject? = frames.firstOrNull { it.getString("type") == type && check(it) }

    fun message(text: String): JSONObject = JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "text").put("text", text)

    /** Sends a typed message; returns the receipt. */
    fun send(text: String): JSONObject = peer.request("POST", "/calls/$call/messages", message(text)).getJSONObject("receipt")

    /** Sends a message to be read aloud (the peer writes in TEXT mode); returns the receipt. */
    fun say(text: String, language: String = "hr", voice: String? = null): JSONObject = peer.request("POST", "/calls/$call/speech/messages",
        JSONObject().put("language", language).put("message", message(text)).apply { voice?.let { put("voice", it) } }).getJSONObject("receipt")

    /** Typing starts or stops; as in the app, it is told again every 2 s while it lasts. */
    fun typing(active: Boolean) {
        typing?.cancel()
        socket.send(JSONObject().put("type", "typing").put("active", active).toString())
        if (active) typing = fixedRateTimer("peer-typing", daemon = true, initialDelay = 2_000, period = 2_000) { socket.send("""{"type":"typing","active":true}""") }
    }
    private var typing: Timer? = null

    fun close() { typing?.cancel(); socket.close(1000, null) }
}

/**
 * [peer] (named Ana, in [mode]) calls the phone signed in as [number], which answers; once both are in the media
 * room and the phone's call speech is ready, the peer opens the call's text room.
 */
fun Phone.answerFrom(peer: Peer, number: String, mode: String = "HEARING"): PeerText {
    grant("RECORD_AUDIO")
    peer.request("PUT", "/me/profile", JSONObject().put("display_name", "Ana"))
    val me = synchronized(StubServer.lock) { Accounts.byPhone(number)!!.id }
    val call = peer.command("dial", targets = listOf(me), mode = mode).getString("id")
    await("Odgovori")
    tap("Odgovori")
    peer.joinMedia(call)
    await("Govor i čitanje poruka su spremni", 20)
    return PeerText(peer, call).open()
}

private val texts = mutableMapOf<String, PeerText>()
private val played = CopyOnWriteArrayList<Int>()
private var listening = false

/**
 * The start script's in-call text and speech: text NUMBER open | send "TEXT" | say "TEXT" [LANGUAGE] [VOICE] |
 * typing on|off | show (what its socket received); speak SECONDS [LEVEL] (into the phone's microphone);
 * heard (how much the phone's loudspeaker played).
 */
fun speechCommand(command: String, args: List<String>) {
    // The loudspeaker is listened to from the first of these commands on.
    if (!listening) ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }.also { listening = true }
    if (command == "speak") return Microphone.speak(args[0].toDouble(), args.getOrNull(1)?.toDouble() ?: 0.3)
    if (command == "heard") return println("speaker played ${played.sum() / 48} ms (24 kHz)").also { played.clear() }
    val number = args[0]
    val peer = peers[number] ?: error("peer $number is not signed in")
    if (args[1] == "open") texts[number] = PeerText(peer, peer.currentCall()?.getString("id") ?: error("no call")).open()
    val text = texts[number] ?: error("peer $number has no text room open")
    when (args[1]) {
        "open" -> {}
        "send" -> text.send(args[2])
        "say" -> text.say(args[2], args.getOrNull(3) ?: "hr", args.getOrNull(4))
        "typing" -> text.typing(args[2] == "on")
        "show" -> text.frames.forEach { println("text $number got: $it") }
        else -> error("unknown text command ${args[1]}")
    }
    println("text $number ${args[1]}: done")
}
