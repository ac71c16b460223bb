/* Firebase part of the stub server (stand-in for Firebase's phone verification and messaging
 * tokens, which need Google's servers), at https://firebase.voice.example; the app's Firebase
 * stand-in (stubs/firebase) calls it. See StubServer.kt. */
package stub.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * Hands out phone verifications whose code goes to the outbox, trades a matching code once for an
 * ID token on a uid kept per phone, reissues tokens by uid, and keeps one messaging token per
 * installation; Firebase itself would send the code by SMS instead.
 */
object Firebase : Area {
    class Identity(val uid: String, val phone: String)
    private val verifications = mutableMapOf<String, Pair<String, String>>()
    private val tokens = mutableMapOf<String, Identity>()
    private val uids = mutableMapOf<String, String>()
    /** Messaging tokens by installation. */
    val messagingTokens = mutableMapOf<String, String>()

    override fun reset() { verifications.clear(); tokens.clear(); uids.clear(); messagingTokens.clear() }

    fun identity(idToken: String): Identity? = tokens[idToken]

    private fun idToken(identity: Identity): String = Ids.token(120).also { tokens[it] = identity }

    override fun handle(req: Req): MockResponse? {
        if (req.host != "firebase.voice.example") return null
        val body = req.json
        req.match("POST", "/v1/verification")?.let {
            val phone = body.text("phone")
            if (!Regex("\\+[1-9][0-9]{6,14}").matches(phone)) refuse(400, "INVALID_PHONE_NUMBER")
            val id = Ids.uuid()
            val code = Ids.code()
            verifications[id] = phone to code
            Outbox.send("phone", phone, code)
            return json(JSONObject().put("verification_id", id))
        }
        req.match("POST", "/v1/sign-in")?.let {
            val (phone, code) = verifications[body.text("verification_id")] ?: refuse(400, "INVALID_VERIFICATION_ID")
            if (body.text("code") != code) refuse(400, "INVALID_CODE")
            verifications.remove(body.text("verification_id"))
            val identity = Identity(uids.getOrPut(phone) { Ids.token(21) }, phone)
            return json(JSONObject().put("id_token", idToken(identity)).put("uid", identity.uid).put("phone", phone))
        }
        req.match("GET", "/v1/token")?.let {
            val uid = req.query["uid"] ?: refuse(400, "uid")
            if (req.query["project"] != Accounts.PROJECT_ID) refuse(400, "project")
            val phone = uids.entries.firstOrNull { it.value == uid }?.key ?: refuse(404, "USER_NOT_FOUND")
            return json(JSONObject().put("id_token", idToken(Identity(uid, phone))))
        }
        req.match("POST", "/v1/messaging/token")?.let {
            if (body.text("project") != Accounts.PROJECT_ID) refuse(400, "project")
            val token = messagingTokens.getOrPut(body.text("installation")) { Ids.token(48) }
            return json(JSONObject().put("token", token))
        }
        return null
    }
}
