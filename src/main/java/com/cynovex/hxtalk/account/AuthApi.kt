/*
 * Wraps the auth HTTP endpoints and checks most responses strictly before turning them into app
 * types: contact discovery, code challenges, phone sign-in through Firebase ID tokens, recovery
 * email change, token refresh, profile and logout. Each call goes through AuthHttp.send; HTTP
 * status failures arrive as AuthStatus, and selected codes are remapped to AuthFailure problems.
 * Lifetimes are anchored on the clock reading taken before the request, so a response that is
 * already expired on arrival is rejected. The top-level helpers classify network errors for
 * diagnostics and check the shape of ids and tokens.
 */
package com.cynovex.hxtalk.account

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Classifies a failed auth request by its path and by the first four causes of the error,
 * with the duration clamped to 0..120000 ms.
 */
internal fun authNetworkDiagnostic(
    path: String,
    error: IOException,
    durationMs: Long,
    cancelled: Boolean
): AuthNetworkDiagnostic {
    // Exact path matches, except the media ticket path, which needs a canonical 8-4-4-4-12 hex id
    // in either letter case.
    val request = when {
        path == "/auth/v1/refresh" -> AuthRequestKind.REFRESH
        Regex("/auth/v1/calls/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/token").matches(path) -> AuthRequestKind.MEDIA_TICKET
        path == "/auth/v1/calls/command" -> AuthRequestKind.CALL_COMMAND
        path == "/auth/v1/calls/sync" -> AuthRequestKind.CALL_SYNC
        else -> AuthRequestKind.OTHER_AUTH
    }
    // Yields at most four throwables, starting with error itself, and stops at a null cause or a
    // throwable that is its own cause.
    val io = sequence<Throwable> {
        var current: Throwable? = error
        repeat(4) {
            val value = current ?: return@sequence
            yield(value)
            val next = value.cause
            current = if (next === value) null else next
        }
    }.let { causes ->
        when {
            // Order sets priority: a chain holding both an SSLException and a
            // SocketTimeoutException is reported as TLS. SocketTimeoutException is itself an
            // InterruptedIOException, so it has to be tested before the cancelled flag and the
            // generic interrupt check.
            causes.any { it is SSLException } -> AuthIoKind.TLS
            causes.any { it is UnknownHostException } -> AuthIoKind.DNS
            causes.any { it is ConnectException } -> AuthIoKind.CONNECT
            causes.any { it is SocketTimeoutException } -> AuthIoKind.SOCKET_TIMEOUT
            causes.any { it is EOFException } -> AuthIoKind.EOF
            causes.any { it is ProtocolException } -> AuthIoKind.HTTP_PROTOCOL
            causes.any { it is SocketException } -> AuthIoKind.SOCKET
            cancelled -> AuthIoKind.CANCELLED_OR_DEADLINE
            causes.any { it is InterruptedIOException } -> AuthIoKind.INTERRUPTED_IO
            else -> AuthIoKind.OTHER_IO
        }
    }
    // Clamps the duration, for example -5 becomes 0 and 300000 becomes 120000.
    return AuthNetworkDiagnostic(request, io, durationMs.coerceIn(0L, 120_000L))
}
/**
 * Accepts only text that survives a UUID round trip unchanged, so uppercase or unpadded forms fail
 * because toString gives lowercase canonical text.
 */
internal fun authUuid(value: String): String = runCatching { UUID.fromString(value).toString() }.getOrNull()?.takeIf { it == value } ?: throw AuthFailure(AuthProblem.RESPONSE)
/**
 * Exactly 43 characters from letters, digits, underscore and hyphen; anything else is a RESPONSE
 * failure.
 */
internal fun authCredential(value: String): String = value.takeIf { Regex("[A-Za-z0-9_-]{43}").matches(it) } ?: throw AuthFailure(AuthProblem.RESPONSE)

/**
 * clock is injectable, and every expiry computed here is in the same milliseconds it returns.
 */
public class AuthApi(
    private val http: AuthHttp,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    public suspend fun discoverContact(
        phone: String,
        consent: com.cynovex.hxtalk.contacts.ContactDiscoveryConsent,
        access: String?,
    ): com.cynovex.hxtalk.contacts.ContactRegistration {
        // E.164 shape: a plus sign, then a nonzero first digit, 2 to 15 digits in all. Consent
        // must cover the selected number. Either failure throws IllegalArgumentException before
        // any request is made.
        require(Regex("\\+[1-9][0-9]{1,14}").matches(phone) && consent.explicitlyAllowedSelectedNumber)
        val started = clock()
        val response = http.send(
            "POST",
            "/auth/v1/contacts/resolve",
            JSONObject().put("phone_e164", phone).put("consent", true),
            access,
        )
        // Requires the exact key set, so an extra or missing field rejects the response, and the
        // echoed phone must equal the one sent.
        if (response.keys().asSequence().toSet() != setOf("phone_e164", "registered", "account_id", "expires_in") ||
            response.getString("phone_e164") != phone
        ) throw AuthFailure(AuthProblem.RESPONSE)
        val registered = response["registered"] as? Boolean ?: throw AuthFailure(AuthProblem.RESPONSE)
        // expires_in must parse as an Int, so a fractional value such as 60.5 is rejected.
        val ttl = response["expires_in"] as? Int ?: throw AuthFailure(AuthProblem.RESPONSE)
        // Rejects a response that is already stale: with started 1000000 and ttl 60, the deadline
        // is 1060000, and a clock at or past it fails.
        if (ttl !in 1..300 || clock() >= started + ttl * 1000L) throw AuthFailure(AuthProblem.RESPONSE)
        // A registered number needs a canonical account UUID; otherwise account_id, which the
        // key-set check makes present, must be JSON null.
        val recipient = if (registered) {
            authUuid(response.getString("account_id"))
        } else {
            if (!response.isNull("account_id")) throw AuthFailure(AuthProblem.RESPONSE)
            null
        }
        return com.cynovex.hxtalk.contacts.ContactRegistration(
            if (registered) com.cynovex.hxtalk.contacts.HxContactStatus.HAS_HX_TALK else
                com.cynovex.hxtalk.contacts.HxContactStatus.NO_HX_TALK,
            recipient,
            started + ttl * 1000L,
        )
    }

    public suspend fun discoverContacts(
        phones: List<String>,
        access: String?,
    ): Map<String, com.cynovex.hxtalk.contacts.ContactRegistration> {
        // Accepts 1 to 250 distinct E.164 numbers; otherwise throws before sending.
        require(phones.size in 1..250 && phones.distinct().size == phones.size &&
            phones.all { Regex("\\+[1-9][0-9]{1,14}").matches(it) })
        val started = clock()
        val response = http.send(
            "POST",
            "/auth/v1/contacts/resolve-batch",
            JSONObject().put("phones", JSONArray(phones)).put("consent", true),
            access,
        )
        // Only a literal boolean true for complete is accepted.
        if (response.keys().asSequence().toSet() != setOf("complete", "results") || response.get("complete") != true) {
            throw AuthFailure(AuthProblem.RESPONSE)
        }
        val rows = response.getJSONArray("results")
        if (rows.length() != phones.size) throw AuthFailure(AuthProblem.RESPONSE)
        val result = LinkedHashMap<String, com.cynovex.hxtalk.contacts.ContactRegistration>()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.keys().asSequence().toSet() != setOf("phone_e164", "registered", "account_id", "expires_in")) {
                throw AuthFailure(AuthProblem.RESPONSE)
            }
            val phone = row.getString("phone_e164")
            // With the row count equal to the request size, this check makes the rows cover every
            // requested phone exactly once. LinkedHashMap keeps the server's row order.
            if (phone !in phones || phone in result) throw AuthFailure(AuthProblem.RESPONSE)
            val registered = row["registered"] as? Boolean ?: throw AuthFailure(AuthProblem.RESPONSE)
            val ttl = row["expires_in"] as? Int ?: throw AuthFailure(AuthProblem.RESPONSE)
            // The TTL cap depends on the row: up to 86400 s when registered and 3600 s when not,
            // still measured from the pre-request clock.
            if (ttl !in 1..(if (registered) 86_400 else 3_600) || clock() >= started + ttl * 1000L) {
                throw AuthFailure(AuthProblem.RESPONSE)
            }
            val recipient = if (registered) {
                authUuid(row.getString("account_id"))
            } else {
                if (!row.isNull("account_id")) throw AuthFailure(AuthProblem.RESPONSE)
                null
            }
            result[phone] = com.cynovex.hxtalk.contacts.ContactRegistration(
                if (registered) com.cynovex.hxtalk.contacts.HxContactStatus.HAS_HX_TALK else
                    com.cynovex.hxtalk.contacts.HxContactStatus.NO_HX_TALK,
                recipient,
                started + ttl * 1000L,
            )
        }
        return result
    }

    public suspend fun revokeContactConsent(access: String?) {
        val response = http.send("DELETE", "/auth/v1/contacts/discovery-consent", null, access)
        // Anything but a boolean true, including a missing key, counts as a failed revoke.
        if (response["revoked"] != true) throw AuthFailure(AuthProblem.RESPONSE)
    }

    // Appends path to the calls prefix and returns the raw JSON without any checks.
    public suspend fun callRequest(path: String, body: JSONObject?, access: String?): JSONObject =
        http.send("POST", "/auth/v1/calls$path", body, access)

    public suspend fun challenge(kind: String, value: String, access: String? = null): AuthChallenge {
        // Email challenges need an access token. The purpose is register without a token and link
        // with one.
        require(kind == "phone" || (kind == "email" && access != null))
        val started = clock()
        val response = http.send(
            "POST",
            "/auth/v1/challenges",
            JSONObject().put("kind", kind).put("value", value).put("purpose", if (access == null) "register" else "link"),
            access,
        )
        return parseChallenge(response, started)
    }

    public suspend fun prepareFirebase(phone: String): AuthChallenge {
        val started = clock()
        val response = try {
            http.send("POST", "/auth/v1/firebase/prepare", JSONObject().put("phone", phone), null)
        } catch (error: AuthStatus) {
            // 409 becomes SIGNUP_FULL; every other status is rethrown unchanged.
            if (error.status == 409) throw AuthFailure(AuthProblem.SIGNUP_FULL)
            throw error
        }
        // The server-reported project must equal the configured constant, otherwise CONFIGURATION.
        if (response.getString("project_id") != AuthTestProfiles.FIREBASE_PROJECT_ID) throw AuthFailure(AuthProblem.CONFIGURATION)
        return parseChallenge(response, started)
    }

    public suspend fun exchangeFirebase(challenge: AuthChallenge, token: String): AuthGrant {
        // The window is half-open, [startedAt, expiresAt), so a clock set back before the start
        // also counts as expired.
        if (clock() !in challenge.startedAt until challenge.expiresAt) throw AuthFailure(AuthProblem.EXPIRED)
        // Rejects the ID token locally unless it is 100 to 16384 characters long.
        if (token.length !in 100..16384) throw AuthFailure(AuthProblem.RESPONSE)
        val response = try {
            http.send(
                "POST",
                "/auth/v1/firebase/exchange",
                JSONObject()
                    .put("challenge_id", challenge.id)
                    .put("request_token", challenge.requestToken)
                    .put("id_token", token)
                    .put("platform", "android")
                    .put("device_kind", "phone")
                    .put("device_name", "HX Talk Android"),
                null,
            )
        } catch (error: AuthStatus) {
            when (error.status) {
                // 401 means the verification was refused and is reported as a code problem.
                401 -> throw AuthFailure(AuthProblem.CODE)
                409 -> throw AuthFailure(AuthProblem.SIGNUP_FULL)
                else -> throw error
            }
        }
        return grant(response)
    }

    // Both lifetimes must be 1 to 300 s. With started 10000, expires_in 120 and retry_after 30,
    // expiresAt is 130000 and the retry time is 40000.
    private fun parseChallenge(result: JSONObject, started: Long): AuthChallenge {
        val expires = result.getInt("expires_in")
        val retry = result.getInt("retry_after")
        if (expires !in 1..300 || retry !in 1..300) throw AuthFailure(AuthProblem.RESPONSE)
        return AuthChallenge(
            authUuid(result.getString("challenge_id")),
            authCredential(result.getString("request_token")),
            started,
            started + expires * 1000L,
            started + retry * 1000L,
        )
    }

    public suspend fun beginEmailChange(newEmail: String, access: String?): AuthEmailChange {
        val started = clock()
        val response = http.send(
            "POST",
            "/auth/v1/recovery-email/change",
            JSONObject().put("new_email", newEmail),
            access,
        )
        val phone = parseChallenge(response.getJSONObject("phone_challenge"), started)
        val email = parseChallenge(response.getJSONObject("email_challenge"), started)
        // The two challenges must be distinct.
        if (phone.id == email.id) throw AuthFailure(AuthProblem.RESPONSE)
        return AuthEmailChange(authCredential(response.getString("change_token")), phone, email)
    }

    public suspend fun confirmEmailChange(
        change: AuthEmailChange,
        phoneCode: String,
        emailCode: String,
        access: String?,
    ) {
        // Both challenges share the same start, so the window ends at whichever of them expires
        // first.
        if (clock() !in change.phone.startedAt until minOf(change.phone.expiresAt, change.email.expiresAt)) {
            throw AuthFailure(AuthProblem.EXPIRED)
        }
        // Both codes must be exactly six ASCII digits, so malformed input never reaches the
        // server.
        if (!Regex("[0-9]{6}").matches(phoneCode) || !Regex("[0-9]{6}").matches(emailCode)) {
            throw AuthFailure(AuthProblem.CODE)
        }
        val response = try {
            http.send(
                "POST",
                "/auth/v1/recovery-email/change/confirm",
                JSONObject()
                    .put("change_token", change.token)
                    .put("phone", JSONObject().put("challenge_id", change.phone.id)
                        .put("request_token", change.phone.requestToken)
                        .put("code", phoneCode))
                    .put("email", JSONObject().put("challenge_id", change.email.id)
                        .put("request_token", change.email.requestToken)
                        .put("code", emailCode)),
                access,
            )
        } catch (error: AuthStatus) {
            if (error.status == 401) throw AuthFailure(AuthProblem.CODE)
            throw error
        }
        // A false changed flag is treated as a bad response.
        if (!response.getBoolean("changed")) throw AuthFailure(AuthProblem.RESPONSE)
    }

    public suspend fun verify(
        challenge: AuthChallenge,
        code: String,
        access: String? = null,
    ): JSONObject {
        // Same half-open window as exchangeFirebase.
        if (clock() !in challenge.startedAt until challenge.expiresAt) throw AuthFailure(AuthProblem.EXPIRED)
        if (!Regex("[0-9]{6}").matches(code)) throw AuthFailure(AuthProblem.CODE)
        // Returns the raw verify response; a 401 becomes a CODE failure.
        return try {
            http.send(
                "POST",
                "/auth/v1/challenges/${challenge.id}/verify",
                JSONObject()
                    .put("request_token", challenge.requestToken)
                    .put("code", code)
                    .put("platform", "android")
                    .put("device_kind", "phone")
                    .put("device_name", "HX Talk Android"),
                access,
            )
        } catch (error: AuthStatus) {
            if (error.status == 401) throw AuthFailure(AuthProblem.CODE)
            throw error
        }
    }

    public fun grant(result: JSONObject): AuthGrant {
        // The server sends seconds, so 2000 becomes 2000000 ms.
        val expiry = result.getLong("access_expires_at") * 1_000L
        val sessionExpiry = result.getLong("session_expires_at") * 1_000L
        // Access must expire in the future and strictly before the session does.
        if (expiry <= clock() || sessionExpiry <= expiry) throw AuthFailure(AuthProblem.RESPONSE)
        return AuthGrant(
            authUuid(result.getString("account_id")),
            authUuid(result.getString("device_id")),
            authUuid(result.getString("session_id")),
            authCredential(result.getString("access_token")),
            authCredential(result.getString("refresh_token")),
            expiry,
            sessionExpiry,
            result.getBoolean("new_account"),
        )
    }

    // Sends both tokens and the operation id with no access header; grant then checks the reply.
    public suspend fun refresh(previous: String, following: String, operation: String): AuthGrant {
        val response = http.send(
            "POST",
            "/auth/v1/refresh",
            JSONObject()
                .put("previous", previous)
                .put("following", following)
                .put("operation_id", operation),
            null,
        )
        return grant(response)
    }

    // Same body as refresh, sent to the recovery endpoint.
    public suspend fun recoverRefresh(previous: String, following: String, operation: String): AuthGrant {
        val response = http.send(
            "POST",
            "/auth/v1/refresh/recover",
            JSONObject()
                .put("previous", previous)
                .put("following", following)
                .put("operation_id", operation),
            null,
        )
        return grant(response)
    }

    public suspend fun profile(access: String?, account: String, device: String, session: String): AuthProfile {
        val response = http.send("GET", "/auth/v1/me", null, access)
        return parseProfile(response, account, device, session)
    }

    internal fun parseProfile(result: JSONObject, account: String, device: String, session: String): AuthProfile {
        val principal = result.getJSONObject("principal")
        // The server must echo exactly the caller's account, device and session ids.
        if (
            principal.getString("account_id") != account ||
            principal.getString("device_id") != device ||
            principal.getString("session_id") != session
        ) throw AuthFailure(AuthProblem.RESPONSE)
        val identities = result.getJSONArray("identities")
        var phone: String? = null
        var email: String? = null
        // For each kind the last identity wins; unknown kinds are ignored, so a missing email
        // stays null.
        for (index in 0 until identities.length()) {
            val identity = identities.getJSONObject(index)
            when (identity.getString("kind")) {
                "phone" -> phone = identity.getString("value")
                "email" -> email = identity.getString("value")
            }
        }
        // A phone identity in E.164 shape is required.
        if (phone == null || !Regex("\\+[1-9][0-9]{1,14}").matches(phone)) {
            throw AuthFailure(AuthProblem.RESPONSE)
        }
        // A display name that is not a string is passed as null to the normalizer.
        return AuthProfile(
            account,
            phone,
            email,
            com.cynovex.hxtalk.contacts.ParticipantDisplayNames.profile(
                result.opt("display_name") as? String,
            ),
        )
    }

    public suspend fun saveProfileName(access: String?, account: String, name: String): String {
        // The name is normalized before sending; if normalization yields null, the call fails
        // locally.
        val clean = com.cynovex.hxtalk.contacts.ParticipantDisplayNames.profile(name)
            ?: throw AuthFailure(AuthProblem.RESPONSE)
        val response = http.send(
            "PUT",
            "/auth/v1/me/profile",
            JSONObject().put("display_name", clean),
            access,
        )
        // optString gives an empty string for a missing id, so that also fails this check.
        if (response.optString("account_id") != account) throw AuthFailure(AuthProblem.RESPONSE)
        // The stored name is normalized again and must not be null.
        return com.cynovex.hxtalk.contacts.ParticipantDisplayNames.profile(
            response.opt("display_name") as? String,
        ) ?: throw AuthFailure(AuthProblem.RESPONSE)
    }

    public suspend fun logout(access: String?) {
        // Sends an empty JSON object and requires signed_out to be true.
        val response = http.send("POST", "/auth/v1/logout", JSONObject(), access)
        if (!response.getBoolean("signed_out")) throw AuthFailure(AuthProblem.RESPONSE)
    }
}
