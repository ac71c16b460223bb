/*
 * Builds the incoming-call context and wraps the calls endpoints of the account auth service.
 * incomingContext initializes the setup journal, fixes the test profile, resolves the origin, and
 * builds the HTTPS client and session; it then ties an IncomingApi to them. Every IncomingApi call
 * goes through request, which sends with the current call identity's access token under
 * /auth/v1/calls and rejects the reply if the session changed meanwhile. Each method then checks
 * reply fields against that identity or its own arguments. Any mismatch, or a missing JSON field,
 * throws instead of returning partial data.
 */
package com.cynovex.hxtalk.incoming

import android.content.Context
import android.os.SystemClock
import com.cynovex.hxtalk.BuildConfig
import com.cynovex.hxtalk.account.AuthApi
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthTestProfile
import com.cynovex.hxtalk.account.AuthTestProfiles
import com.cynovex.hxtalk.account.CallSetupJournal
import com.cynovex.hxtalk.account.IncomingSessions
import com.cynovex.hxtalk.account.AccountCallContract
import com.cynovex.hxtalk.account.AccountCallIdentity
import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthHttp
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthSession
import com.cynovex.hxtalk.account.authUuid
import com.cynovex.hxtalk.contacts.ParticipantDisplayNames
import org.json.JSONObject

/**
 * The journal is initialized before the session is looked up. The profile is fixed to
 * INTERNET_PILOT, so internetPilotEnabled below is always true here.
 */
internal fun incomingContext(context: Context): IncomingContext {
    CallSetupJournal.initialize(context)
    val profile = AuthTestProfile.INTERNET_PILOT
    val origin = AuthTestProfiles.origin(profile, BuildConfig.ACCOUNT_AUTH_ORIGIN, true)
    val https = AuthHttps(origin, internetPilotEnabled = profile == AuthTestProfile.INTERNET_PILOT)
    val session = IncomingSessions.get(context, profile, origin, AuthApi(https))
    // elapsedRealtime is monotonic and keeps counting through deep sleep, so request timestamps
    // are unaffected by wall-clock changes.
    return IncomingContext(origin, profile, session, IncomingApi(session, https) { SystemClock.elapsedRealtime() })
}

/**
 * The extension and the top-level function would both compile to a static incomingContext(Context)
 * in the same file class; the JvmName keeps their JVM signatures apart.
 */
@JvmName("incomingContextOf")
internal fun Context.incomingContext(): IncomingContext = incomingContext(this)

internal class IncomingApi(
    private val session: AuthSession,
    private val http: AuthHttp,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Rejects the response if the session changed while the request was in flight.
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
    ): Pair<AccountCallIdentity, JSONObject> {
        // The identity is read once and returned with the reply, so callers compare response ids
        // against the account and session that actually sent the request.
        val identity = session.callIdentity()
        val json = http.send(method, "/auth/v1/calls$path", body, identity.access)
        if (!session.matchesContext(identity.account, identity.session)) {
            throw AuthFailure(AuthProblem.SESSION)
        }
        return identity to json
    }

    suspend fun register(token: String) {
        val json = request(
            "PUT",
            "/push-device",
            JSONObject().put("token", token),
        ).second
        // check throws IllegalStateException when the server answers false, and getBoolean throws
        // JSONException when the field is missing.
        check(json.getBoolean("registered"))
    }

    suspend fun unregister() {
        val json = request("DELETE", "/push-device").second
        check(json.getBoolean("unregistered"))
    }

    suspend fun feed(): IncomingFeed {
        val pair = request("GET", "/inbox")
        val identity = pair.first
        val json = pair.second
        check(
            json.getString("account_id") == identity.account &&
                json.getString("session_id") == identity.session,
        )
        val values = json.getJSONArray("notices")
        // The feed is capped at 100 notices; a reply with 101 fails the whole feed rather than
        // being truncated.
        check(values.length() <= 100)
        val notices = List(values.length()) { index ->
            val item = values.getJSONObject(index)
            val kind = item.getString("kind")
            check(kind in IncomingContract.kinds)
            // A non-string text value becomes null through the safe cast, so it is treated as
            // absent rather than rejected.
            val text = item.opt("text") as? String
            if (text != null) {
                // Text is allowed only on reply notices, and only if it passes the contract's
                // reply validation.
                check(kind == "reply" && IncomingContract.validReply(text))
            }
            CallNotice(
                id = authUuid(item.getString("id")),
                call = authUuid(item.getString("call_id")),
                peer = authUuid(item.getString("peer_id")),
                kind = kind,
                created = item.getLong("created_at"),
                callCreated = item.getLong("call_created_at"),
                expires = item.getLong("expires_at"),
                profileName = ParticipantDisplayNames.profile(
                    item.opt("display_name") as? String,
                ),
                text = text,
            )
        }
        // Duplicate notice ids reject the entire feed instead of being deduplicated.
        check(notices.distinctBy(CallNotice::id).size == notices.size)
        return IncomingFeed(identity, json.getLong("server_time"), notices)
    }

    suspend fun inspect(call: String): VerifiedIncoming {
        // Taken before the request is sent, so requestStarted marks when the request started, not when
        // the reply arrived.
        val started = clock()
        val pair = request(
            "POST",
            "/${authUuid(call)}/incoming",
            JSONObject(),
        )
        val identity = pair.first
        val json = pair.second
        check(
            json.getString("account_id") == identity.account &&
                json.getString("session_id") == identity.session,
        )
        val parsed = AccountCallContract.call(
            json.getJSONObject("call"),
            identity.account,
        ) ?: error("Missing incoming call")
        check(parsed.id == call)
        val noticeValue = json.opt("notice_id")
        // A missing notice_id and an explicit JSON null both give null. A non-string value throws
        // ClassCastException from the cast.
        val noticeId = if (noticeValue == null || noticeValue == org.json.JSONObject.NULL) {
            null
        } else {
            authUuid(noticeValue as String)
        }
        val profile = json.optJSONObject("own_profile")?.let {
            // A profile that fails to parse is dropped as null instead of failing the call. The
            // device is looked up only when a profile was parsed.
            runCatching { session.incomingProfile(it, identity) }.getOrNull()
        }
        return VerifiedIncoming(
            identity = identity,
            call = parsed,
            created = json.getLong("created_at"),
            expires = json.getLong("expires_at"),
            serverTime = json.getLong("server_time"),
            requestStarted = started,
            noticeId = noticeId,
            ownProfile = profile,
            device = profile?.let { session.currentDevice(identity) },
        )
    }

    suspend fun reply(attempt: IncomingReplyAttempt): String {
        val json = request(
            "POST",
            "/${authUuid(attempt.call)}/reply",
            JSONObject()
                .put("operation", attempt.operation)
                .put("text", attempt.text),
        ).second
        // The reply must confirm it was sent and name the same call id that was requested.
        check(
            json.getBoolean("sent") &&
                json.getString("call_id") == attempt.call,
        )
        return authUuid(json.getString("notice_id"))
    }

    /**
     * The quick reply to a call. The server delivers it to the call's inviter, who is the peer the
     * screen confirmed; peer is not part of the request. The same operation makes a retry
     * idempotent.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun message(call: String, peer: String?, text: String, operation: String): String =
        reply(IncomingReplyAttempt(call, operation, text))

    suspend fun reject(call: String, operation: String) {
        val json = request(
            "POST",
            "/command",
            JSONObject()
                .put("action", "reject")
                .put("call_id", authUuid(call))
                .put("operation", authUuid(operation))
                .put("mode", "HEARING"),
        ).second
        val item = json.getJSONObject("call")
        check(item.getString("id") == call)
        // The identity is read again after the request; request has already checked that the
        // session did not change while the request was in flight.
        val identity = session.callIdentity()
        val row = AccountCallContract.call(item, identity.account)
            ?: error("Missing rejection")
        // single throws unless exactly one participant belongs to this account, so a row with zero
        // or duplicate self entries fails the rejection.
        val self = row.participants.single { it.account == identity.account }
        check(self.status == "rejected")
    }
}
