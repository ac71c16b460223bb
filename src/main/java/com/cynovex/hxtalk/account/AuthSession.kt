/*
 * AuthSession keeps one signed-in identity for a single origin. The vault holds the account,
 * device, session, refresh credential and onboarding step, while the short-lived access token and
 * its expiry stay in memory. Sign-in goes through accept, and authenticated calls get their token
 * from tokenLocked, which refreshes by rotating the refresh credential. One mutex guards the
 * in-memory token and vault writes. Calls that run outside it take a snapshot from callIdentity
 * and then use matchesContext to confirm the saved account and session did not change meanwhile. A
 * 401 from several calls clears the saved session.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ContactDiscoveryConsent
import com.cynovex.hxtalk.contacts.ContactDiscoveryFailure
import com.cynovex.hxtalk.contacts.ContactDiscoveryProblem
import com.cynovex.hxtalk.contacts.ContactRegistration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * The clock returns milliseconds and is compared with grant expiry times; random supplies each
 * proposed next refresh credential.
 */
class AuthSession(
    val origin: String,
    private val api: AuthApi,
    private val vault: AuthVault,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: () -> String = { credential() }) {

    // kotlinx Mutex is not reentrant, so code already inside withLock must call tokenLocked
    // directly and never callIdentity or another locking method.
    private val mutex = Mutex()
    // An empty string means no usable token is cached, whatever accessExpires holds.
    private var access = ""
    private var accessExpires = 0L

    // Throws SESSION when nothing is saved and CONFIGURATION when the saved identity belongs to a
    // different origin.
    private fun saved(): SavedAuth {
        val saved = vault.read() ?: throw AuthFailure(AuthProblem.SESSION)
        if (saved.origin != origin) throw AuthFailure(AuthProblem.CONFIGURATION)
        return saved
    }

    // With previous set (a refresh), the grant must keep the same account, device and session.
    // Without it (a fresh sign-in), the onboarding step comes from newAccount.
    private fun accept(grant: AuthGrant, previous: SavedAuth? = null) {
        if (previous != null && (
                grant.account != previous.account || grant.device != previous.device || grant.session != previous.session
                )) throw AuthFailure(AuthProblem.RESPONSE)

        val onboarding = previous?.onboarding ?: if (grant.newAccount) {
            AccountStep.PROTECTION
        } else {
            AccountStep.HOME
        }

        vault.write(
            SavedAuth(
                origin, grant.account, grant.device, grant.session, grant.refresh, onboarding
            )
        )
        access = grant.access
        // Expiry is moved 30 seconds early, so a token expiring at 100_000 is treated as stale
        // from 70_000 on.
        accessExpires = grant.accessExpires - 30_000
    }

    suspend fun confirmPhone(challenge: AuthChallenge, code: String): AccountStep {
        return mutex.withLock {
            // An identity may only be set while none is saved.
            if (vault.read() != null) {
                throw AuthFailure(AuthProblem.SESSION)
            }
            // The verify result is exchanged for a grant, then the step is read back from what
            // accept just wrote.
            accept(api.grant(api.verify(challenge, code)))
            saved().onboarding
        }
    }

    suspend fun confirmFirebase(challenge: AuthChallenge, token: String): AccountStep {
        return mutex.withLock {
            // Same rule as phone verification.
            if (vault.read() != null) {
                throw AuthFailure(AuthProblem.SESSION)
            }
            accept(api.exchangeFirebase(challenge, token))
            saved().onboarding
        }
    }

    fun hasSaved(): Boolean {
        return vault.read() != null
    }

    // Any failure reading the saved identity, including an origin mismatch, counts as no match
    // rather than throwing.
    fun matchesContext(account: String, session: String): Boolean {
        return runCatching {
            val saved = saved()
            saved.account == account && saved.session == session
        }.getOrDefault(false)
    }

    // The returned snapshot is used outside the lock, so callers re-check it with matchesContext
    // after their network call.
    suspend fun callIdentity(): AccountCallIdentity = mutex.withLock {
        val access = tokenLocked()
        val saved = saved()
        AccountCallIdentity(saved.account, saved.session, access)
    }

    suspend fun callRequest(
        path: String,
        body: JSONObject,
        observer: ((AuthCallRequestStage) -> Unit)? = null,
    ): JSONObject = mutex.withLock {
        // Observer exceptions are swallowed so a faulty observer cannot abort the request or leave
        // the lock held.
        observer?.let { runCatching { it(AuthCallRequestStage.LOCKED) } }
        try {
            val token = tokenLocked()
            observer?.let { runCatching { it(AuthCallRequestStage.HTTP_START) } }
            api.callRequest(path, body, token)
        } catch (error: AuthStatus) {
            // A 401 means the saved session is no longer accepted, so it is dropped.
            if (error.status == 401) {
                vault.clear()
                access = ""
                accessExpires = 0
            }
            throw error
        }
    }

    /**
     * Issues only the text-room and messages calls through the authenticated API and re-checks the
     * session afterwards.
     */
    suspend fun callTextRequest(path: String, body: JSONObject): JSONObject {
        // The whole path must match, e.g. a slash, 36 characters of lowercase hex digits or
        // hyphens, a slash, then messages.
        require(Regex("/[0-9a-f-]{36}/(text-room|messages)").matches(path))
        val identity = callIdentity()
        // Unlike callRequest, this request runs without the lock and does not clear the session on
        // a status error.
        val response = api.callRequest(path, body, identity.access)
        if (!matchesContext(identity.account, identity.session)) {
            throw AuthFailure(AuthProblem.SESSION)
        }
        return response
    }

    suspend fun discardInvalidSession() {
        mutex.withLock {
            vault.clear(); access = ""; accessExpires = 0
        }
    }

    // Callers must hold the mutex. The cached token is returned only when no rotation is pending
    // and the clock is before accessExpires.
    private suspend fun tokenLocked(): String {
        val saved = saved()
        if (saved.pending == null && access.isNotEmpty() && clock() < accessExpires) {
            return access
        }

        // A pending rotation is reused unchanged, so a retry proposes the same next credential and
        // operation id.
        val rotation = saved.pending ?: Rotation(
            random(), UUID.randomUUID().toString(), clock()
        )
        // Retry the stored rotation only while it is recent; after ten seconds use the recovery
        // operation instead.
        val useRecovery = clock() - rotation.startedAt !in 0..10_000
        // The rotation is persisted before the request, so if the request fails or the process
        // stops, the next attempt finds it in saved.pending.
        vault.write(saved.copy(pending = rotation))
        try {
            val grant = if (useRecovery) {
                api.recoverRefresh(saved.refresh, rotation.following, rotation.operation)
            } else {
                api.refresh(saved.refresh, rotation.following, rotation.operation)
            }
            // The server must adopt exactly the credential proposed in this rotation.
            if (grant.refresh != rotation.following) {
                throw AuthFailure(AuthProblem.RESPONSE)
            }
            // accept writes a SavedAuth rebuilt from the grant in place of the copy that carried
            // the pending rotation.
            accept(grant, saved)
            return access
        } catch (error: AuthStatus) {
            if (error.status == 401) {
                // Clearing access alone is enough to force a refresh, because the cache check
                // requires a non-empty token.
                vault.clear(); access = ""
            }
            throw error
        }
    }

    suspend fun profile(): AuthProfile {
        val identity = callIdentity()
        try {
            val profile = api.profile(
                identity.access, identity.account, savedDevice(identity), identity.session
            )
            // A profile fetched for an identity that was replaced during the call is rejected.
            if (matchesContext(identity.account, identity.session)) return profile
            throw AuthFailure(AuthProblem.SESSION)
        } catch (error: AuthStatus) {
            // Clear the session only if the rejected token is still the current one, so a 401 from an
            // older request does not drop a newer sign-in.
            if (error.status == 401) {
                mutex.withLock {
                    if (matchesContext(
                            identity.account, identity.session
                        ) && access == identity.access
                    ) {
                        vault.clear(); access = ""; accessExpires = 0
                    }
                }
            }
            throw error
        }
    }

    // Throws SESSION if the saved identity no longer has the snapshot's account and session.
    private fun savedDevice(identity: AccountCallIdentity): String {
        val saved = saved()
        if (saved.account != identity.account || saved.session != identity.session) {
            throw AuthFailure(AuthProblem.SESSION)
        }
        return saved.device
    }

    internal fun incomingProfile(value: JSONObject, identity: AccountCallIdentity): AuthProfile {
        return api.parseProfile(
            value, identity.account, savedDevice(identity), identity.session
        )
    }

    internal fun incomingBootstrap(answer: VerifiedAnswer?, now: Long): AuthProfile? {
        // Not being signed in, or a saved identity for another origin, yields null instead of an
        // error.
        val saved = runCatching { saved() }.getOrNull() ?: return null
        // Only a valid answer while signed in, for this account, session and device, yields its own profile.
        if (
            saved.onboarding != AccountStep.HOME ||
            answer == null ||
            !answer.valid(origin, saved.account, saved.session, answer.call.id, now)
        ) {
            return null
        }
        // The embedded profile is dropped unless it names the saved account and the answer came
        // for the saved device.
        val profile = answer.ownProfile?.takeIf {
            it.account == saved.account && answer.device == saved.device
        }
        return profile
    }

    internal fun currentDevice(identity: AccountCallIdentity): String = savedDevice(identity)

    suspend fun saveProfileName(account: String, name: String): String {
        val identity = callIdentity()
        // The account argument must be the signed-in one before any request is made.
        if (identity.account != account) throw AuthFailure(AuthProblem.SESSION)
        val saved = api.saveProfileName(identity.access, account, name)
        if (!matchesContext(account, identity.session)) throw AuthFailure(AuthProblem.SESSION)
        return saved
    }

    suspend fun emailChallenge(email: String): AuthChallenge {
        return mutex.withLock {
            val token = tokenLocked(); api.challenge("email", email, token)
        }
    }

    suspend fun discoverContact(
        phone: String,
        consent: ContactDiscoveryConsent,
        expectedAccount: String? = null,
    ): ContactRegistration {
        val identity = callIdentity()
        if (expectedAccount != null && identity.account != expectedAccount) {
            throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)
        }
        val registration = try {
            api.discoverContact(phone, consent, identity.access)
        } catch (error: AuthStatus) {
            // Status 429 becomes RATE_LIMITED and anything else becomes UNAVAILABLE. A retry hint
            // of 5 seconds becomes 5_000 ms, and a missing hint stays null.
            throw ContactDiscoveryFailure(
                if (error.status == 429) ContactDiscoveryProblem.RATE_LIMITED else ContactDiscoveryProblem.UNAVAILABLE,
                error.retryAfterSeconds?.times(1_000L),
            )
        } catch (error: AuthFailure) {
            throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)
        }
        // A result obtained for an identity replaced during the call is discarded.
        if (!matchesContext(identity.account, identity.session)) {
            throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)
        }
        return registration
    }

    suspend fun discoverContacts(phones: List<String>, expectedAccount: String):
        Map<String, ContactRegistration> {
        val identity = callIdentity()
        if (identity.account != expectedAccount) {
            throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)
        }
        val result = try {
            api.discoverContacts(phones, identity.access)
        } catch (error: AuthStatus) {
            throw ContactDiscoveryFailure(
                if (error.status == 429) ContactDiscoveryProblem.RATE_LIMITED else ContactDiscoveryProblem.UNAVAILABLE,
                error.retryAfterSeconds?.times(1_000L),
            )
        } catch (error: AuthFailure) {
            throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)
        }
        if (!matchesContext(identity.account, identity.session)) {
            throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)
        }
        return result
    }

    suspend fun revokeContactConsent(expectedAccount: String) {
        val identity = callIdentity()
        // A mismatched account returns without a request or an error.
        if (identity.account != expectedAccount) return
        api.revokeContactConsent(identity.access)
    }

    suspend fun confirmEmail(challenge: AuthChallenge, code: String) {
        mutex.withLock {
            val token = tokenLocked()
            val result = api.verify(challenge, code, token)
            // org.json getBoolean throws if linked is missing or is not a boolean.
            if (!result.getBoolean("linked")) throw AuthFailure(AuthProblem.RESPONSE)
        }
    }

    suspend fun beginEmailChange(newEmail: String): AuthEmailChange {
        return mutex.withLock {
            val token = tokenLocked(); api.beginEmailChange(newEmail, token)
        }
    }

    suspend fun confirmEmailChange(
        change: AuthEmailChange, phoneCode: String, emailCode: String
    ) {
        mutex.withLock {
            val token = tokenLocked(); api.confirmEmailChange(
                change, phoneCode, emailCode, token
            )
        }
    }

    fun onboarding(): AccountStep = saved().onboarding

    // Only the CONTACTS and HOME steps can be set here; require throws IllegalArgumentException
    // for any other step.
    suspend fun advance(step: AccountStep) = mutex.withLock {
        require(step == AccountStep.CONTACTS || step == AccountStep.HOME)
        vault.write(saved().copy(onboarding = step))
    }

    suspend fun logout() = mutex.withLock {
        // This may refresh first. The vault is cleared only if api.logout returns without
        // throwing.
        val token = tokenLocked(); api.logout(token); vault.clear(); access = ""; accessExpires = 0
    }

    companion object {
        /**
         * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
         */
        private fun credential(): String {
            val random = SecureRandom()
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
