/* The host's side of the stub server (stand-in for the app's servers; see StubServer.kt): what a user
 * would read on another device (the SMS or email code), for the start command and the tests. */
package stub.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Host : Area {
    override fun reset() = Outbox.clear()

    override fun handle(req: Req): MockResponse? {
        if (!req.path.startsWith("/host/")) return null
        req.match("GET", "/host/{}")?.let { (kind) ->
            val channel = when (kind) { "sms" -> "phone"; "email" -> "email"; else -> return null }
            val code = Outbox.last(channel, req.query["to"] ?: refuse(400, "to")) ?: refuse(404, "nothing_sent")
            return json(JSONObject().put("code", code))
        }
        return null
    }
}
