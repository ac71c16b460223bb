/* Contact discovery part of the stub server (stand-in for the account server's /auth/v1/contacts on the
 * account origins): which E.164 numbers belong to accounts, answered from the server's own accounts,
 * one number (resolve) or up to 250 (resolve-batch), each only with the caller's consent, which the
 * server records per account with the numbers it was asked about; revoking the consent deletes both.
 * Each account may ask LIMIT times per rolling minute; more is refused with 429 and Retry-After.
 * See StubServer.kt. */
package stub.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Contacts : Area {
    const val LIMIT = 40
    const val WINDOW_MS = 60_000L
    /** Seconds an answer may be kept: a single check, then a batch's registered and unregistered rows. */
    const val SINGLE_TTL = 300
    const val REGISTERED_TTL = 86_400
    const val UNREGISTERED_TTL = 3_600

    /** Per account: when it consented, and the numbers it has asked about since. */
    class Consent(val since: Long) { val asked = linkedSetOf<String>() }

    val consents = mutableMapOf<String, Consent>()
    private val requests = mutableMapOf<String, ArrayDeque<Long>>()

    override fun reset() { consents.clear(); requests.clear() }

    private fun e164(value: Any?): String =
        (value as? String)?.takeIf { Regex("\\+[1-9][0-9]{1,14}").matches(it) } ?: refuse(400, "phone_e164")

    /** Counts the request against the account's minute, or refuses it with the seconds to wait. */
    private fun admit(account: String) {
        val now = System.currentTimeMillis()
        val recent = requests.getOrPut(account) { ArrayDeque() }
        while (recent.isNotEmpty() && recent.first() <= now - WINDOW_MS) recent.removeFirst()
        if (recent.size >= LIMIT) refuse(429, "rate_limited", retryAfter = ((recent.first() + WINDOW_MS - now + 999) / 1000).toInt())
        recent.addLast(now)
    }

    private fun answer(phone: String, ttl: (Boolean) -> Int): JSONObject {
        val owner = Accounts.byPhone(phone)
        return JSONObject().put("phone_e164", phone).put("registered", owner != null)
            .put("account_id", owner?.id ?: JSONObject.NULL).put("expires_in", ttl(owner != null))
    }

    override fun handle(req: Req): MockResponse? {
        if (!req.path.startsWith("/auth/v1/contacts/")) return null
        val account = Accounts.session(req).account.id
        req.match("DELETE", "/auth/v1/contacts/discovery-consent")?.let {
            consents.remove(account)
            return json(JSONObject().put("revoked", true))
        }
        val body = req.json
        val phones = when {
            req.match("POST", "/auth/v1/contacts/resolve") != null -> listOf(e164(body.opt("phone_e164")))
            req.match("POST", "/auth/v1/contacts/resolve-batch") != null -> {
                val list = (body.opt("phones") as? JSONArray ?: refuse(400, "phones")).let { a -> (0 until a.length()).map { e164(a.opt(it)) } }
                if (list.size !in 1..250 || list.distinct().size != list.size) refuse(400, "phones")
                list
            }
            else -> return null
        }
        if (body.opt("consent") != true) refuse(403, "consent")
        admit(account)
        consents.getOrPut(account) { Consent(System.currentTimeMillis()) }.asked += phones
        if (req.path.endsWith("/resolve")) return json(answer(phones.single()) { SINGLE_TTL })
        return json(JSONObject().put("complete", true)
            .put("results", jsonArray(phones.map { answer(it) { registered -> if (registered) REGISTERED_TTL else UNREGISTERED_TTL } })))
    }
}
