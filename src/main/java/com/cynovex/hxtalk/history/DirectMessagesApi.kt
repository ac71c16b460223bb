/*
 * Sends direct messages to the server and records them in the local history database, refreshes
 * their delivery statuses, and stores server message objects in local history. send queues the
 * message locally first. It then optionally authorizes a contact phone and posts the message. It
 * checks the echoed message against owner, peer and text before completing the queued row, and any
 * non-cancellation failure marks the row failed and is rethrown. Every network call goes through
 * request, which reads the session identity before the call and rejects the response if the
 * session no longer matches afterwards.
 */
package com.cynovex.hxtalk.history

import com.cynovex.hxtalk.account.AccountCallIdentity
import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthHttp
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthSession
import com.cynovex.hxtalk.account.authUuid
import com.cynovex.hxtalk.conversations.validText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DirectMessagesApi internal constructor(
    private val session: AuthSession,
    private val http: AuthHttp,
) {
    suspend fun send(
        database: HistoryDatabase,
        peer: HistoryPerson,
        text: String,
        operation: String,
        contactPhone: String? = null,
    ) {
        // Read once and passed as expected to each request, so a session switch partway through
        // fails instead of sending under another account.
        val owner = session.callIdentity()
        check(database.owner == owner.account)
        require(text.validText())
        // Queued before the try block, so every failure inside it has a row for failedDirect to
        // mark.
        withContext(Dispatchers.IO) { database.queueDirect(operation, peer, text, contactPhone) }
        try {
            // When the caller passes no phone, the phone stored with this operation is used; if
            // both are null, the contact step is skipped.
            val phone =
                contactPhone ?: withContext(Dispatchers.IO) { database.pendingPhone(operation) }
            phone?.let {
                // The contact must be authorized for exactly this peer before the message is
                // posted; a mismatch throws and takes the failure path.
                confirmContact(
                    request(
                        "POST",
                        "/contact",
                        JSONObject().put("peer", authUuid(peer.id)).put("phone", it),
                        owner,
                    ).second,
                    peer.id,
                )
            }
            // An empty path posts to the messages endpoint itself.
            val (identity, response) =
                request(
                    "POST",
                    "",
                    JSONObject()
                        .put("peer", authUuid(peer.id))
                        .put("text", text)
                        .put("operation", authUuid(operation)),
                    owner,
                )
            check(identity.account == owner.account && identity.session == owner.session)
            val message = confirmed(response, owner.account, peer.id, text)
            val people =
                listOf(
                    HistoryPerson(owner.account, message.opt("sender_name") as? String),
                    HistoryPerson(peer.id, message.opt("recipient_name") as? String),
                )
            val messageId = authUuid(message.getString("id"))
            val created = message.getLong("created_at")
            // Server timestamps may run up to five minutes ahead of the local clock.
            check(created > 0L && created <= System.currentTimeMillis() / 1_000L + 300L)
            // created is in seconds, so it is multiplied by 1,000 to store milliseconds.
            withContext(Dispatchers.IO) {
                database.completeDirect(
                    operation,
                    messageId,
                    peer,
                    text,
                    people,
                    message.getLong("sequence"),
                    created * 1_000L,
                )
            }
        } catch (error: CancellationException) {
            // Rethrown untouched, so a cancelled send leaves the row queued rather than failed.
            throw error
        } catch (error: Exception) {
            // Mark the queued message as failed before passing the error on.
            withContext(Dispatchers.IO) { database.failedDirect(operation) }
            throw error
        }
    }

    /**
     * Every response check runs before any database write, so a rejected response changes nothing;
     * an empty id list makes no request.
     */
    suspend fun statuses(database: HistoryDatabase, ids: List<String>) {
        if (ids.isEmpty()) return
        val body = JSONObject().put("ids", JSONArray(ids))
        val (identity, response) = request("POST", "/status", body)
        // No expected identity is passed here, so the account is compared with the database owner
        // instead.
        check(identity.account == database.owner)
        val values = response.getJSONArray("statuses")
        check(values.length() == ids.size)
        val updates = (0 until values.length()).map {
            val item = values.getJSONObject(it)
            authUuid(item.getString("id")) to item.getString("status")
        }
        // For ids [a, b], a reply of [a, a] has the right length but its id set {a} differs, so it
        // throws; the distinct count also rejects duplicates.
        check(updates.map { it.first }.toSet() == ids.toSet() && updates.size == updates.map { it.first }.distinct().size)
        check(updates.all { it.second in setOf("SENT", "DELIVERED", "READ") })
        withContext(Dispatchers.IO) { updates.forEach { database.applyDirectStatus(it.first, it.second) } }
    }

    /**
     * Prefixes path with /auth/v1/messages; the session is checked again after the call, so a
     * response that arrives after the session changed is raised as AuthFailure(SESSION).
     */
    suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        expected: AccountCallIdentity? = null,
    ): Pair<AccountCallIdentity, JSONObject> {
        val identity = session.callIdentity()
        if (expected != null) {
            // The lazy-message lambda throws AuthFailure itself, so callers see that instead of
            // IllegalStateException.
            check(identity.account == expected.account && identity.session == expected.session) {
                throw AuthFailure(AuthProblem.SESSION)
            }
        }
        val response = http.send(method, "/auth/v1/messages$path", body, identity.access)
        check(session.matchesContext(identity.account, identity.session)) { throw AuthFailure(AuthProblem.SESSION) }
        return identity to response
    }

    companion object {
        fun confirmContact(response: JSONObject, peer: String) {
            check(response.getBoolean("authorized") && response.getString("peer") == peer)
        }

        fun confirmed(response: JSONObject, self: String, peer: String, text: String): JSONObject {
            check(response.getBoolean("accepted"))
            val message = response.getJSONObject("message")
            check(
                message.getString("sender") == self &&
                    message.getString("recipient") == peer &&
                    message.getString("text") == text
            )
            // The result is discarded; the call is kept for any exception it raises on the id.
            authUuid(message.getString("id"))
            return message
        }

        /**
         * Files the message under direct:<other id>, with status SENT when the owner sent it and
         * received otherwise.
         */
        fun archive(database: HistoryDatabase, value: JSONObject): HistoryPerson {
            val sender = authUuid(value.getString("sender"))
            val recipient = authUuid(value.getString("recipient"))
            check(sender != recipient && database.owner in setOf(sender, recipient))
            val text = value.getString("text")
            check(text.validText())
            val people =
                listOf(
                    HistoryPerson(sender, value.opt("sender_name") as? String),
                    HistoryPerson(recipient, value.opt("recipient_name") as? String),
                )
            // Because sender and recipient differ and the owner is one of them, exactly one person
            // matches here.
            val other = people.single { it.id != database.owner }
            val created = value.getLong("created_at")
            check(created > 0L && created <= System.currentTimeMillis() / 1_000L + 300L)
            val conversation = "direct:${other.id}"
            database.message(
                conversation,
                authUuid(value.getString("id")),
                sender,
                text,
                people,
                null,
                value.getLong("sequence"),
                created * 1_000L,
                if (sender == database.owner) "SENT" else "received",
            )
            return other
        }
    }
}
