package host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.File
import java.net.URLEncoder
import java.util.Locale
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
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stub.server.Ids

/**
 * The staging side of the host: the other FAZA 3A test user (activated with an administrator's
 * code, online through the events socket, calling and joining media, in text rooms) and what an
 * administrator hands out (activation codes, room tokens, staging tickets, room-access credentials).
 */
class StagingPeer(val user: String) {
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
    private lateinit var access: String
    private var events: WebSocket? = null
    private var media: WebSocket? = null
    private val sockets = mutableListOf<WebSocket>()
    private val ticker = java.util.Timer(true)
    /** The call the last sync showed. */
    @Volatile var call: JSONObject? = null
    /** Text-room frames received, newest last. */
    val frames = LinkedBlockingQueue<JSONObject>()

    fun activate(): StagingPeer {
        access = post("/activate", JSONObject().put("code", admin("activation?user=$user").getString("code"))
            .put("refresh", Ids.credential()), null).getString("access_token")
        return this
    }

    /** Opens the events socket and syncs every second, as an open app does. */
    fun online(): StagingPeer {
        val first = LinkedBlockingQueue<String>()
        events = client.newWebSocket(Request.Builder().url("wss://api.voicelink.example/staging/v3/events").header("Authorization", "Bearer $access").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { call = JSONObject(text).optJSONObject("call"); first.offer(text) }
            })
        ticker.schedule(object : java.util.TimerTask() { override fun run() { events?.send("{\"type\":\"sync\"}") } }, 0, 1000)
        first.poll(10, TimeUnit.SECONDS) ?: error("no sync")
        return this
    }

    fun command(action: String, id: String? = call?.getString("id")): JSONObject =
        post("/command", JSONObject().put("action", action).put("operation", UUID.randomUUID().toString()).apply { if (id != null) put("call_id", id) })
            .getJSONObject("call")

    /** Joins the call's media room with its ticket, then tells the server the media is connected. */
    fun joinMedia(id: String = call!!.getString("id")) {
        val ticket = post("/calls/$id/token", JSONObject())
        media = joinRoom(ticket.getString("server_url"), ticket.getString("participant_token"))
        command("connected", id)
    }

    fun request(method: String, path: String, body: JSONObject? = null): JSONObject = post(path, body, access, method)

    /** Accepts the first room it is invited to and listens to it; returns the room's id. */
    fun acceptRoom(): String {
        val rooms = request("GET", "/rooms").getJSONArray("rooms")
        val room = (0 until rooms.length()).map { rooms.getJSONObject(it) }.first { room ->
            (0 until room.getJSONArray("members").length()).any { room.getJSONArray("members").getJSONObject(it).let { m -> m.getString("user") == user && m.getString("invitation") == "pending" } }
        }.getString("id")
        request("POST", "/rooms/$room/accept")
        listen(room)
        return room
    }

    fun say(room: String, text: String): JSONObject =
        request("POST", "/rooms/$room/messages", JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "text").put("text", text))

    /** Listens to a text room's events socket, acknowledging each message as the app does. */
    fun listen(room: String) {
        sockets += client.newWebSocket(Request.Builder().url("wss://api.voicelink.example/staging/v3/rooms/$room/events")
            .header("Authorization", "Bearer $access").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = JSONObject(text)
                if (frame.getString("type") == "message")
                    webSocket.send(JSONObject().put("type", "ack").put("author", frame.getString("author")).put("id", frame.getString("id")).toString())
                frames.add(frame)
            }
        })
    }

    fun offline() {
        ticker.cancel()
        (sockets + listOfNotNull(events, media)).forEach { it.close(1000, null) }
    }

    private fun post(path: String, body: JSONObject?, bearer: String? = access, method: String = "POST"): JSONObject =
        client.newCall(Request.Builder().url("https://api.voicelink.example/staging/v3$path")
            .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }.build()).execute().use {
            val text = it.body!!.string()
            check(it.isSuccessful) { "$method $path -> ${it.code} $text" }
            JSONObject(text)
        }

    companion object {
        /** What an administrator hands out (GET /host/...). */
        fun admin(query: String): JSONObject = OkHttpClient().newCall(Request.Builder().url("https://localhost:29443/host/$query").build())
            .execute().use { JSONObject(it.body!!.string()) }

        /** A participant token for a room, as an administrator provisions it. */
        fun roomToken(room: String, identity: String, age: Int = 0): JSONObject =
            admin("room-token?room=${URLEncoder.encode(room, "UTF-8")}&identity=$identity&age=$age")

        /** Another participant in a media room, through the server (the stand-in's signalling). */
        fun joinRoom(url: String, token: String): WebSocket {
            val joined = LinkedBlockingQueue<String>()
            return OkHttpClient().newWebSocket(Request.Builder().url("$url/rtc?access_token=$token").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { if (JSONObject(text).optString("type") == "join") joined.add(text) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { joined.add("") }
            }).also { check(!joined.poll(10, TimeUnit.SECONDS).isNullOrEmpty()) { "media room not joined" } }
        }

        /** The administrator's provisioning of a staging ticket, left in the app's files. */
        fun writeTicket(phone: Phone, identity: String = "test-phone-1", age: Int = 0) {
            File(phone.app.filesDir, "staging-room.json").writeText(roomToken("hx-first-audio-test", identity, age).toString())
        }

        /** The system's document picker: the user picks this file for the pending "create document". */
        fun pickDocument(phone: Phone, file: File) {
            val shadow = shadowOf(phone.activity)
            val request = shadow.nextStartedActivityForResult ?: error("no document picker open")
            // The documents provider hands out a content URI whose stream writes the picked file.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.name))
            shadowOf(phone.app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            phone.settle()
        }

        /**
         * The device's TextToSpeech engine, with this local voice installed, answers the app's
         * binding (Robolectric's TextToSpeech never reports its initialisation by itself).
         */
        fun installVoice(tag: String, name: String) {
            val locale = Locale.forLanguageTag(tag)
            ShadowTextToSpeech.addLanguageAvailability(locale)
            ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        }
    }
}

private val stagingPeers = mutableMapOf<String, StagingPeer>()
private val stagingValues = mutableMapOf<String, String>()

/** $CODE, $TOKEN, $CREDENTIAL in a start-script word stand for what the last staging command got. */
fun staged(word: String): String = stagingValues.entries.fold(word) { text, (name, value) -> text.replace("\$$name", value) }

/**
 * The start script's staging commands: staging code USER ($CODE) | token ROOM IDENTITY ($TOKEN) |
 * credential IDENTITY ($CREDENTIAL) | ticket [AGE] | media ROOM IDENTITY (another participant joins)
 * | document FILE (picks it in the document picker) | voice TAG NAME (installs a TTS voice) |
 * peer USER online|dial|accept|reject|end|join (its media)|accept-room|say TEXT|offline.
 */
fun stagingCommand(phone: Phone, args: List<String>) {
    when (args[0]) {
        "code" -> stagingValues["CODE"] = StagingPeer.admin("activation?user=${args[1]}").getString("code")
        "token" -> stagingValues["TOKEN"] = StagingPeer.roomToken(args[1], args[2]).getString("participant_token")
        "credential" -> stagingValues["CREDENTIAL"] = StagingPeer.admin("staging-credential?identity=${args[1]}").getString("credential")
        "ticket" -> StagingPeer.writeTicket(phone, age = args.getOrNull(1)?.toInt() ?: 0)
        "media" -> StagingPeer.roomToken(args[1], args[2]).let { StagingPeer.joinRoom(it.getString("server_url"), it.getString("participant_token")) }
        "document" -> StagingPeer.pickDocument(phone, File(args[1]).absoluteFile)
        "voice" -> StagingPeer.installVoice(args[1], args[2])
        "peer" -> {
            val peer = stagingPeers.getOrPut(args[1]) { StagingPeer(args[1]).activate() }
            when (args[2]) {
                "online" -> peer.online()
                "join" -> peer.joinMedia()
                "accept-room" -> stagingValues["ROOM"] = peer.acceptRoom()
                "say" -> peer.say(stagingValues["ROOM"] ?: error("no room"), args[3])
                "offline" -> { peer.offline(); stagingPeers.remove(args[1]) }
                else -> println("call ${peer.command(args[2])}")
            }
        }
        else -> error("unknown staging command")
    }
    stagingValues.forEach { (name, value) -> println("$name: $value") }
}

/**
 * Ends what a staging test started in the process (the app's singletons outlive each test's app):
 * the media session, the test-calling manager and the text-room controllers, which the next app
 * creates afresh.
 */
fun endStaging(phone: Phone, vararg peers: StagingPeer) {
    com.cynovex.hxtalk.call.CallRuntime.get(phone.app).disconnect()
    peers.forEach { peer -> runCatching { peer.call?.takeIf { it.getString("status") !in setOf("ended", "rejected", "cancelled", "timeout", "failed") }?.let { peer.command("end") } }; peer.offline() }
    val calling = com.cynovex.hxtalk.phase3.TestCalling::class.java.getDeclaredField("singleton").apply { isAccessible = true }
    (calling.get(null) as? com.cynovex.hxtalk.phase3.TestCalling)?.let { manager ->
        (manager.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(manager) as kotlinx.coroutines.CoroutineScope).coroutineContext[kotlinx.coroutines.Job]?.cancel()
    }
    calling.set(null, null)
    val rooms = com.cynovex.hxtalk.ui.TextRooms.javaClass.getDeclaredField("controllers").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (rooms.get(com.cynovex.hxtalk.ui.TextRooms) as MutableMap<String, com.cynovex.hxtalk.conversations.TextRoomController>).apply { values.forEach { it.close() }; clear() }
}
