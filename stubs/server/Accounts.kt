/* Account part of the stub server (stand-in for the app's account server, /auth/v1 on the account
 * origins): challenges and their codes, Firebase prepare/exchange, refresh with rotation, /me,
 * the profile name, the recovery-email change and logout. See StubServer.kt. */
package stub.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class Account(val id: String, var phone: String) {
    var email: String? = null
    var displayName: String? = null
}

class Session(val id: String, val account: Account, val device: String) {
    var access = Ids.credential()
    var accessExpires = nowSeconds() + ACCESS_SECONDS
    val expires = nowSeconds() + 30L * 24 * 3600
    var refresh = Ids.credential()
    /** The last rotation (previous -> refresh under operation), answered again when it is retried. */
    var rotatedFrom: String? = null
    var rotation: String? = null
    var revoked = false
    fun grant(newAccount: Boolean): JSONObject = JSONObject()
        .put("account_id", account.id).put("device_id", device).put("session_id", id)
        .put("access_token", access).put("refresh_token", refresh)
        .put("access_expires_at", accessExpires).put("session_expires_at", expires)
        .put("new_account", newAccount)
    companion object { const val ACCESS_SECONDS = 900L }
}

class Challenge(
    val kind: String,
    val value: String,
    val purpose: String,
    val account: Account? = null,
) {
    val id = Ids.uuid()
    val requestToken = Ids.credential()
    val code = Ids.code()
    val expires = System.currentTimeMillis() + 300_000
    var attempts = 0
    var used = false
    fun json(): JSONObject = JSONObject().put("challenge_id", id).put("request_token", requestToken)
        .put("expires_in", 300).put("retry_after", 30)
}

object Accounts : Area {
    const val PROJECT_ID = "hx-talk-debug"
    val accounts = mutableListOf<Account>()
    val sessions = mutableListOf<Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val changes = mutableMapOf<String, Pair<Challenge, Challenge>>()

    override fun reset() { accounts.clear(); sessions.clear(); challenges.clear(); changes.clear() }

    /** The live session that the request's bearer token opens, or a 401 refusal. */
    fun session(req: Req): Session {
        val now = nowSeconds()
        return sessions.firstOrNull { !it.revoked && it.access == req.bearer && it.accessExpires > now && it.expires > now }
            ?: refuse(401, "unauthorized")
    }

    fun account(id: String): Account? = accounts.firstOrNull { it.id == id }
    fun byPhone(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

    /** Signs a device in to the account of this phone (made on first use). */
    fun signIn(phone: String, device: String = Ids.uuid()): JSONObject {
        val existing = byPhone(phone)
        val account = existing ?: Account(Ids.uuid(), phone).also { accounts += it }
        val session = Session(Ids.uuid(), account, device).also { sessions += it }
        return session.grant(existing == null)
    }

    private fun challenge(id: String, body: JSONObject): Challenge {
        val challenge = challenges[id] ?: refuse(404, "unknown_challenge")
        if (challenge.used || System.currentTimeMillis() >= challenge.expires) refuse(410, "expired")
        if (body.text("request_token") != challenge.requestToken) refuse(401, "code")
        return challenge
    }

    private fun checkCode(challenge: Challenge, code: String) {
        if (challenge.attempts >= 5) refuse(429, "locked", retryAfter = 30)
        if (code != challenge.code) { challenge.attempts++; refuse(401, "code") }
        challenge.used = true
    }

    private fun validPhone(phone: String) = Regex("\\+[1-9][0-9]{6,14}").matches(phone)

    override fun handle(req: Req): MockResponse? {
        if (!req.path.startsWith("/auth/v1/")) return null
        val body = req.json
        req.match("POST", "/auth/v1/challenges")?.let {
            val kind = body.text("kind"); val value = body.text("value")
            val owner = if (body.text("purpose") == "link") session(req).account else null
            if (kind == "phone" && !validPhone(value) || kind == "email" && (owner == null || '@' !in value)) refuse(400, "value")
            val challenge = Challenge(kind, value, body.text("purpose"), owner).also { challenges[it.id] = it }
            Outbox.send(kind, value, challenge.code)
            return json(challenge.json())
        }
        req.match("POST", "/auth/v1/challenges/{}/verify")?.let { (id) ->
            val challenge = challenge(id, body)
            checkCode(challenge, body.text("code"))
            if (challenge.kind == "email") {
                challenge.account?.email = challenge.value
                return json(JSONObject().put("linked", true))
            }
            return json(signIn(challenge.value))
        }
        req.match("POST", "/auth/v1/firebase/prepare")?.let {
            val phone = body.text("phone")
            if (!validPhone(phone)) refuse(400, "phone")
            val challenge = Challenge("firebase", phone, "register").also { challenges[it.id] = it }
            return json(challenge.json().put("project_id", PROJECT_ID))
        }
        req.match("POST", "/auth/v1/firebase/exchange")?.let {
            val challenge = challenge(body.text("challenge_id"), body)
            val identity = Firebase.identity(body.text("id_token"))
            if (identity == null || identity.phone != challenge.value) refuse(401, "id_token")
            challenge.used = true
            return json(signIn(challenge.value))
        }
        req.match("POST", "/auth/v1/refresh")?.let { return json(rotate(body)) }
        req.match("POST", "/auth/v1/refresh/recover")?.let { return json(rotate(body)) }
        req.match("GET", "/auth/v1/me")?.let {
            val session = session(req)
            val identities = jsonArray(listOfNotNull(
                JSONObject().put("kind", "phone").put("value", session.account.phone),
                session.account.email?.let { JSONObject().put("kind", "email").put("value", it) },
            ))
            return json(JSONObject()
                .put("principal", JSONObject().put("account_id", session.account.id).put("device_id", session.device).put("session_id", session.id))
                .put("identities", identities)
                .apply { session.account.displayName?.let { put("display_name", it) } })
        }
        req.match("PUT", "/auth/v1/me/profile")?.let {
            val session = session(req)
            val name = body.text("display_name").trim()
            if (name.isEmpty() || name.length > 64 || name.any { it.isISOControl() }) refuse(400, "display_name")
            session.account.displayName = name
            return json(JSONObject().put("account_id", session.account.id).put("display_name", name))
        }
        req.match("POST", "/auth/v1/recovery-email/change")?.let {
            val account = session(req).account
            val email = body.text("new_email")
            if ('@' !in email) refuse(400, "new_email")
            val phone = Challenge("phone", account.phone, "change", account)
            val mail = Challenge("email", email, "change", account)
            listOf(phone, mail).forEach { c -> challenges[c.id] = c; Outbox.send(c.kind, c.value, c.code) }
            val token = Ids.credential().also { changes[it] = phone to mail }
            return json(JSONObject().put("change_token", token)
                .put("phone_challenge", phone.json()).put("email_challenge", mail.json()))
        }
        req.match("POST", "/auth/v1/recovery-email/change/confirm")?.let {
            val account = session(req).account
            val (phone, mail) = changes[body.text("change_token")] ?: refuse(404, "unknown_change")
            if (phone.account != account) refuse(403, "forbidden")
            val phoneBody = body.optJSONObject("phone") ?: refuse(400, "phone")
            val mailBody = body.optJSONObject("email") ?: refuse(400, "email")
            if (phoneBody.text("challenge_id") != phone.id || mailBody.text("challenge_id") != mail.id) refuse(400, "challenge")
            checkCode(challenge(phone.id, phoneBody), phoneBody.text("code"))
            checkCode(challenge(mail.id, mailBody), mailBody.text("code"))
            account.email = mail.value
            changes.remove(body.text("change_token"))
            return json(JSONObject().put("changed", true))
        }
        req.match("POST", "/auth/v1/logout")?.let {
            session(req).revoked = true
            return json(JSONObject().put("signed_out", true))
        }
        return null
    }

    /**
     * Refresh with rotation: the current refresh token is exchanged for the client's proposed one
     * (the same request retried is answered again); a token that was already rotated away, replayed
     * under another operation, revokes the session.
     */
    private fun rotate(body: JSONObject): JSONObject {
        val previous = body.text("previous"); val following = body.text("following"); val operation = body.text("operation_id")
        if (!Regex("[A-Za-z0-9_-]{43}").matches(following)) refuse(400, "following")
        val live = sessions.filter { !it.revoked && it.expires > nowSeconds() }
        live.firstOrNull { it.rotatedFrom == previous && it.rotation == operation && it.refresh == following }
            ?.let { return it.grant(false) }
        val session = live.firstOrNull { it.refresh == previous } ?: run {
            sessions.firstOrNull { it.rotatedFrom == previous }?.revoked = true
            refuse(401, "refresh")
        }
        session.rotatedFrom = previous; session.rotation = operation; session.refresh = following
        session.access = Ids.credential(); session.accessExpires = nowSeconds() + Session.ACCESS_SECONDS
        return session.grant(false)
    }
}

/** Codes "sent" by SMS or email; the host reads them (GET /host/sms, /host/email) as the user would. */
object Outbox {
    private val sent = mutableMapOf<String, String>()
    fun send(kind: String, to: String, code: String) { sent["$kind:$to"] = code }
    fun last(kind: String, to: String): String? = sent["$kind:$to"]
    fun clear() = sent.clear()
}
