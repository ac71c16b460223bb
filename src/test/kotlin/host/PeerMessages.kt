package host

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import stub.server.Accounts
import stub.server.StubServer

/** The other phone's direct messages, through the server's messages API. */
fun Peer.sendMessage(to: String, text: String): JSONObject =
    request("POST", "/messages", JSONObject().put("peer", to).put("text", text).put("operation", UUID.randomUUID().toString()))
        .getJSONObject("message")

/** Fetches the inbox and acks what came, as the other phone's inbox worker would; returns the messages. */
fun Peer.receiveMessages(): List<JSONObject> {
    val messages = request("GET", "/messages/inbox").getJSONArray("messages").let { list -> (0 until list.length()).map(list::getJSONObject) }
    if (messages.isNotEmpty()) request("POST", "/messages/ack", JSONObject().put("ids", JSONArray(messages.map { it.getString("id") })))
    return messages
}

/** The other phone shows these messages: their read receipts go to the server. */
fun Peer.readMessages(ids: List<String>) {
    request("POST", "/messages/read", JSONObject().put("ids", JSONArray(ids)))
}

private val received = mutableMapOf<Peer, MutableList<String>>()

/**
 * The start script's direct messages of the other phones (signed in with `peer NUMBER signin`):
 * dm NUMBER send NUMBER "TEXT" | dm NUMBER receive (fetches and acks its inbox) | dm NUMBER read (reads
 * what it received).
 */
fun messageCommand(args: List<String>) {
    val peer = peers[args[0]] ?: error("peer ${args[0]} is not signed in")
    when (args[1]) {
        "send" -> {
            val to = synchronized(StubServer.lock) { Accounts.byPhone(args[2])?.id } ?: error("no account for ${args[2]}")
            peer.sendMessage(to, args[3])
            println("dm ${args[0]} sent")
        }
        "receive" -> peer.receiveMessages().forEach {
            received.getOrPut(peer) { mutableListOf() } += it.getString("id")
            println("dm ${args[0]} received: ${it.getString("text")}")
        }
        "read" -> received.remove(peer)?.let { peer.readMessages(it); println("dm ${args[0]} read ${it.size}") }
        else -> error("unknown dm command ${args[1]}")
    }
}
