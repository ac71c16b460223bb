/*
 * Checks the auth layer's rules below the UI: refresh rotation with its pending record, validation
 * of each server answer, origin limits, and two controller flows. Requests go to the running stub
 * server through AuthHttps, either through Wire, which records paths and can fail or rewrite
 * answers, or to answering, which returns one fixed JSON object or throws a status. MemoryVault
 * keeps SavedAuth in a field, so tests set and read it directly. failure and problem turn the
 * error thrown by a suspending call into a value to assert on.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.BuildConfig
import host.Peer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Accounts
import stub.server.Ids
import stub.server.StubServer

/** The rules the account jobs rest on: token rotation, the server's answers, the origin, restore and email. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private val origin = AuthTestProfiles.INTERNET_ORIGIN
    private val https by lazy { AuthHttps(origin, internetPilotEnabled = true) }

    @Before
    fun server() = StubServer.start()

    /**
     * write replaces the whole saved record, and clear sets it to null.
     */
    private class MemoryVault(var saved: SavedAuth? = null) : AuthVault {
        override fun read() = saved
        override fun write(saved: SavedAuth) { this.saved = saved }
        override fun clear() { saved = null }
    }

    /** The app's requests on their way to the server: recorded, and failed or altered where a case asks. */
    private class Wire(private val real: AuthHttp) : AuthHttp {
        val paths = mutableListOf<String>()
        var failNext: Int? = null
        var alter: (JSONObject) -> JSONObject = { it }
        override suspend fun send(method: String, path: String, body: JSONObject?, access: String?): JSONObject {
            paths += path
            // failNext is cleared before the throw, so only one request fails; its path is still
            // recorded.
            failNext?.let { failNext = null; throw AuthStatus(it) }
            return alter(real.send(method, path, body, access))
        }
    }

    /**
     * Every call returns the same answer, or throws AuthStatus with the given status when answer
     * is null (500 by default).
     */
    private fun answering(answer: JSONObject?, status: Int = 500) = AuthApi(object : AuthHttp {
        override suspend fun send(method: String, path: String, body: JSONObject?, access: String?) = answer ?: throw AuthStatus(status)
    })

    private fun failure(block: suspend () -> Any?): Throwable =
        runCatching { runBlocking { block() } }.exceptionOrNull() ?: error("no failure")

    /**
     * A thrown error that is not an AuthFailure fails the cast.
     */
    private fun problem(block: suspend () -> Any?) = (failure(block) as AuthFailure).problem

    /** An account signed in on the server from another install; the app holds its grant. */
    private fun serverGrant(phone: String): JSONObject = synchronized(StubServer.lock) { Accounts.signIn(phone) }

    /**
     * Every saved record starts at HOME, with the given pending rotation or none.
     */
    private fun saved(grant: JSONObject, pending: Rotation? = null) = SavedAuth(
        origin, grant.getString("account_id"), grant.getString("device_id"), grant.getString("session_id"),
        grant.getString("refresh_token"), AccountStep.HOME, pending,
    )

    @Test
    fun pendingRotationIsRepeatedAndRecoveredAfterTenSeconds() {
        // Two cases, each on its own account. A rotation started just now is repeated on the plain
        // refresh path; one started 11 seconds ago, past ten seconds, goes to the recover path.
        for ((number, age, path) in listOf(
            Triple("+385912000120", 0L, "/auth/v1/refresh"),
            Triple("+385912000121", 11_000L, "/auth/v1/refresh/recover"),
        )) {
            val grant = serverGrant(number)
            val rotation = Rotation(Ids.credential(), UUID.randomUUID().toString(), System.currentTimeMillis() - age)
            // The server made this rotation, but its answer never reached the app.
            runBlocking { AuthApi(https).refresh(grant.getString("refresh_token"), rotation.following, rotation.operation) }
            val vault = MemoryVault(saved(grant, rotation))
            val wire = Wire(https)
            val identity = runBlocking { AuthSession(origin, AuthApi(wire), vault).callIdentity() }
            // Exactly one request was made, to the expected path.
            assertEquals(listOf(path), wire.paths)
            assertEquals(rotation.following, vault.saved!!.refresh)
            assertNull(vault.saved!!.pending)
            // The server accepts the new access token for the profile.
            val profile = runBlocking { AuthApi(https).profile(identity.access, identity.account, grant.getString("device_id"), identity.session) }
            assertEquals(number, profile.phone)
        }
    }

    @Test
    fun failedRefreshKeepsItsRotationUnlessRefused() {
        // A server error keeps the pending rotation, and the next try repeats it.
        val grant = serverGrant("+385912000122")
        val vault = MemoryVault(saved(grant))
        val wire = Wire(https).apply { failNext = 503 }
        val session = AuthSession(origin, AuthApi(wire), vault)
        // The failed request has already saved a pending rotation, while the refresh token is
        // unchanged.
        assertEquals(503, (failure { session.callIdentity() } as AuthStatus).status)
        val pending = vault.saved!!.pending!!
        assertEquals(grant.getString("refresh_token"), vault.saved!!.refresh)
        // The second try succeeds and takes the pending following token as the refresh token.
        runBlocking { session.callIdentity() }
        assertEquals(pending.following, vault.saved!!.refresh)
        // A server that keeps another refresh token than the one the app proposed is not believed.
        val other = serverGrant("+385912000123")
        // Rewrites refresh_token in the real answer.
        val altered = Wire(https).apply { alter = { it.put("refresh_token", Ids.credential()) } }
        assertEquals(AuthProblem.RESPONSE, problem { AuthSession(origin, AuthApi(altered), MemoryVault(saved(other))).callIdentity() })
        // Its old refresh token is now spent: the server refuses it (401) and the saved session goes.
        val spent = MemoryVault(saved(other))
        // A 401 empties the vault.
        assertEquals(401, (failure { AuthSession(origin, AuthApi(https), spent).callIdentity() } as AuthStatus).status)
        assertNull(spent.saved)
    }

    @Test
    fun grantsAreChecked() {
        val api = AuthApi(https)
        val now = System.currentTimeMillis() / 1000
        val account = UUID.randomUUID().toString()
        // Valid by default: now is in seconds, access expires in 900 and the session in 3600.
        // change replaces one field.
        fun grant(change: Pair<String, Any>? = null) = JSONObject()
            .put("account_id", account).put("device_id", UUID.randomUUID().toString()).put("session_id", UUID.randomUUID().toString())
            .put("access_token", Ids.credential()).put("refresh_token", Ids.credential())
            .put("access_expires_at", now + 900).put("session_expires_at", now + 3600).put("new_account", true)
            .apply { change?.let { put(it.first, it.second) } }
        assertEquals(account, api.grant(grant()).account)
        // Each altered grant must be refused with RESPONSE, and the field name is the assertion
        // message. The cases: access already expired, session expiry equal to access expiry,
        // uppercase account id, refresh token one character short, access token with a trailing
        // "=".
        listOf(
            "access_expires_at" to now - 1,
            "session_expires_at" to now + 900,
            "account_id" to account.uppercase(),
            "refresh_token" to Ids.credential().drop(1),
            "access_token" to Ids.credential() + "=",
        ).forEach { assertEquals(it.first, AuthProblem.RESPONSE, problem { api.grant(grant(it)) }) }
    }

    @Test
    fun challengesProfilesAndSignOutAnswersAreChecked() {
        // The base challenge: valid for 300 seconds, with a wait of 30 seconds.
        val challenge = JSONObject().put("challenge_id", UUID.randomUUID().toString()).put("request_token", Ids.credential())
            .put("expires_in", 300).put("retry_after", 30)
        val phone = "+385912000124"
        // A different project_id means CONFIGURATION, and a 409 means SIGNUP_FULL.
        assertEquals(AuthProblem.CONFIGURATION, problem { answering(JSONObject(challenge.toString()).put("project_id", "other")).prepareFirebase(phone) })
        assertEquals(AuthProblem.SIGNUP_FULL, problem { answering(null, 409).prepareFirebase(phone) })
        // expires_in 301, one above the base, is refused, as is retry_after 0 below.
        assertEquals(AuthProblem.RESPONSE, problem { answering(JSONObject(challenge.toString()).put("expires_in", 301)).challenge("phone", phone) })
        assertEquals(AuthProblem.RESPONSE, problem { answering(JSONObject(challenge.toString()).put("retry_after", 0)).challenge("phone", phone) })
        val pending = runBlocking { answering(challenge).challenge("phone", phone) }
        // A 99-character token gives RESPONSE here; the expiry cases below use 120 characters.
        assertEquals(AuthProblem.RESPONSE, problem { answering(null).exchangeFirebase(pending, "t".repeat(99)) })
        // A clock at exactly expiresAt already counts as expired, for both the token exchange and
        // the code.
        val late = AuthApi(https, clock = { pending.expiresAt })
        assertEquals(AuthProblem.EXPIRED, problem { late.exchangeFirebase(pending, "t".repeat(120)) })
        assertEquals(AuthProblem.EXPIRED, problem { late.verify(pending, "123456") })
        val change = JSONObject().put("change_token", Ids.credential()).put("phone_challenge", challenge).put("email_challenge", challenge)
        assertEquals(AuthProblem.RESPONSE, problem { answering(change).beginEmailChange("ana@hx.test", Ids.credential()) })

        val (account, device, session) = List(3) { UUID.randomUUID().toString() }
        // Builds a profile answer. A session id that does not match, or a phone without +385,
        // gives RESPONSE.
        fun me(phoneValue: String, sessionValue: String = session) = JSONObject()
            .put("principal", JSONObject().put("account_id", account).put("device_id", device).put("session_id", sessionValue))
            .put("identities", JSONArray().put(JSONObject().put("kind", "phone").put("value", phoneValue)))
        assertEquals(phone, runBlocking { answering(me(phone)).profile(Ids.credential(), account, device, session) }.phone)
        assertEquals(AuthProblem.RESPONSE, problem { answering(me(phone, UUID.randomUUID().toString())).profile(Ids.credential(), account, device, session) })
        assertEquals(AuthProblem.RESPONSE, problem { answering(me("0912000124")).profile(Ids.credential(), account, device, session) })
        // A logout answer of signed_out false is refused.
        assertEquals(AuthProblem.RESPONSE, problem { answering(JSONObject().put("signed_out", false)).logout(Ids.credential()) })
    }

    @Test
    fun serverRefusalsBecomeProblems() {
        val number = "+385912000125"
        val api = AuthApi(https)
        val challenge = runBlocking { api.challenge("phone", number) }
        val code = Peer.code("sms", number)
        val wrong = if (code == "111111") "222222" else "111111"
        // Five wrong codes each give CODE. The sixth try, even with the right code, gets a 429
        // with a 30-second wait.
        repeat(5) { assertEquals(AuthProblem.CODE, problem { api.verify(challenge, wrong) }) }
        // Too many tries lock the code; the server's wait is kept.
        val locked = failure { api.verify(challenge, code) } as AuthStatus
        assertEquals(429, locked.status)
        assertEquals(30L, locked.retryAfterSeconds)
        // An ID token that Firebase didn't issue for this number counts as a wrong code.
        val prepared = runBlocking { api.prepareFirebase(number) }
        assertEquals(AuthProblem.CODE, problem { api.exchangeFirebase(prepared, "t".repeat(120)) })
    }

    @Test
    fun originsAreLimitedToThisMachineAndThePilot() {
        // A valid origin comes back with a trailing slash.
        assertEquals("https://localhost:29443/", AuthOrigin.validate(BuildConfig.ACCOUNT_AUTH_ORIGIN))
        assertEquals("https://hx.test/", AuthOrigin.validate("https://hx.test"))
        // Refused: an http scheme, a path, a query, user info, an unlisted host, and the pilot
        // origin without its flag.
        listOf(
            "http://localhost:29443", "https://localhost:29443/auth", "https://localhost/?a=1",
            "https://user@localhost", "https://voice.example", origin,
        ).forEach { assertEquals(it, AuthProblem.CONFIGURATION, problem { AuthOrigin.validate(it) }) }
        // With the flag the pilot origin is accepted, while another host under that flag is still
        // refused.
        assertEquals("$origin/", AuthOrigin.validate(origin, internetPilotEnabled = true))
        assertEquals(AuthProblem.CONFIGURATION, problem { AuthOrigin.validate("https://rtc-pilot.voice.example", internetPilotEnabled = true) })
        // The pilot's vault keeps pilot sessions only, and the pilot needs its explicit preparation.
        assertEquals(AuthProblem.CONFIGURATION, problem { AuthTestProfiles.savedOrigin(AuthTestProfiles.internet, BuildConfig.ACCOUNT_AUTH_ORIGIN, true) })
        assertTrue(failure { AuthTestProfiles.origin(AuthTestProfile.INTERNET_PILOT, BuildConfig.ACCOUNT_AUTH_ORIGIN, false) } is IllegalArgumentException)
    }

    /**
     * Waits up to 10 seconds for a state at that step and not busy; on timeout it fails with the
     * current state and problem.
     */
    private fun AccountController.reach(step: AccountStep): AccountState = runBlocking {
        withTimeoutOrNull(10_000) { state.first { it.step == step && !it.busy } }
    } ?: error("waiting for $step: ${state.value} ${state.value.problem}")

    @Test
    fun restoreOfARevokedSessionDropsItAndAsksForThePhone() {
        val grant = serverGrant("+385912000126")
        // The session is revoked on the server before the app restores it.
        synchronized(StubServer.lock) { Accounts.sessions.single { it.id == grant.getString("session_id") }.revoked = true }
        val vault = MemoryVault(saved(grant))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = AccountController(AuthApi(https), AuthSession(origin, AuthApi(https), vault), scope)
        controller.restore()
        // The first restore stops at RESTORE with a problem and empties the vault; the second,
        // with nothing saved, goes to PHONE.
        assertTrue(controller.reach(AccountStep.RESTORE).problem != null)
        assertNull(vault.saved)
        controller.restore()
        controller.reach(AccountStep.PHONE)
        scope.cancel()
    }

    @Test
    fun recoveryEmailIsLinkedAndChangedWithoutFirebase() {
        val number = "+385912000127"
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = AccountController(AuthApi(https), AuthSession(origin, AuthApi(https), MemoryVault()), scope)
        controller.restore()
        controller.reach(AccountStep.PHONE)
        controller.setPhone(number)
        controller.requestPhone()
        controller.reach(AccountStep.PHONE_CODE)
        controller.confirmPhone(Peer.code("sms", number))
        controller.reach(AccountStep.PROTECTION)
        controller.setEmail("ana@hx.test")
        controller.requestEmail()
        controller.reach(AccountStep.EMAIL_CODE)
        controller.confirmEmail(Peer.code("email", "ana@hx.test"))
        // The address confirmed at the protection step is on the profile at contacts.
        assertEquals("ana@hx.test", controller.reach(AccountStep.CONTACTS).profile!!.email)
        controller.contactsResult(false)
        controller.reach(AccountStep.HOME)
        controller.openSecurity()
        // With an address on the profile, the request opens the change, confirmed by SMS and by the new address.
        controller.requestEmail()
        controller.reach(AccountStep.CHANGE_EMAIL)
        controller.setEmail("ana.nova@hx.test")
        controller.requestEmailChange()
        controller.reach(AccountStep.CHANGE_EMAIL_CODES)
        // The change needs the SMS code and the new address's code together.
        controller.confirmEmailChange(Peer.code("sms", number), Peer.code("email", "ana.nova@hx.test"))
        assertEquals("ana.nova@hx.test", controller.reach(AccountStep.SECURITY).profile!!.email)
        // The server's record holds the new address too.
        assertEquals("ana.nova@hx.test", synchronized(StubServer.lock) { Accounts.byPhone(number)!!.email })
        scope.cancel()
    }
}
