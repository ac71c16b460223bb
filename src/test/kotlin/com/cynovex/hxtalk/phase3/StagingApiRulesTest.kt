/*
 * Checks TestApi directly against the stub server, using a DeviceSessionStore on the application
 * context and the stub Android key store. Activation codes come from the stub's admin endpoint.
 * StagingPeer plays the other user, so the tests can create busy and offline refusals and check
 * their status and reason. The credential test writes the store by hand to simulate a lost
 * rotation answer and a reused refresh credential, then checks the stored session and identity
 * afterwards.
 */
package com.cynovex.hxtalk.phase3

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import host.StagingPeer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.device.AndroidKeyStore
import stub.server.StubServer

/** The staging API's rules that test calling rests on: refusals, their reasons, and credential rotation. */
@RunWith(RobolectricTestRunner::class)
class StagingApiRulesTest {
    private val store by lazy { DeviceSessionStore(ApplicationProvider.getApplicationContext<Application>()) }
    private val api by lazy { TestApi(store) }

    @Before fun device() { StubServer.start(); AndroidKeyStore.install() }

    /**
     * Each call asks for a new one-time activation code for that user.
     */
    private fun code(user: String) = StagingPeer.admin("activation?user=$user").getString("code")

    /**
     * Returns the ApiFailure thrown by the block; success or any other exception fails the test
     * with "no ApiFailure".
     */
    private fun failure(block: suspend () -> Unit): ApiFailure =
        runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiFailure ?: error("no ApiFailure")

    /**
     * Every dial carries a new operation UUID, so each one is a separate command.
     */
    private fun dial() = runBlocking { api.authorized("/command", JSONObject().put("action", "dial").put("operation", UUID.randomUUID().toString())) }

    @Test
    fun refusalsKeepOnlyBusyAndOfflineAsTheirReason() {
        val code = code("motorola")
        runBlocking { api.activate(code) }
        assertEquals("motorola", api.identity)
        // The server's own detail ("invalid_code": a one-time code used twice) becomes "unavailable".
        failure { api.activate(code) }.let { assertEquals(403 to "unavailable", it.status to it.reason) }
        runBlocking { api.activate(code("motorola")) }
        // With no other user online, the dial is refused with 409 and the reason "offline".
        failure { dial() }.let { assertEquals(409 to "offline", it.status to it.reason) }
        val samsung = StagingPeer("samsung").activate().online()
        val motorola = StagingPeer("motorola").activate().online()
        // The other user's ringing call makes this user busy, so the next dial gets 409 "busy".
        val ringing = samsung.command("dial").getString("id")
        try {
            failure { dial() }.let { assertEquals(409 to "busy", it.status to it.reason) }
        } finally {
            // The finally block ends the call and takes both peers offline even when the assertion
            // fails.
            samsung.command("end", ringing)
            samsung.offline(); motorola.offline()
        }
    }

    @Test
    fun refreshRotatesRetriesALostAnswerAndAReusedCredentialWipesTheSession() {
        // A refused activation puts back what was stored before it: nothing here, so no session.
        failure { api.activate("kod-koji-ne-postoji") }
        assertFalse(api.enrolled)
        // Without a session, token() fails with 401 and nothing is enrolled.
        failure { api.token() }.let { assertEquals(401, it.status) }
        assertFalse(api.enrolled)

        runBlocking { api.activate(code("samsung")) }
        val first = store.read()!!.getString("refresh")
        // A wrong code later keeps the session that works.
        failure { api.activate("kod-koji-ne-postoji") }
        assertEquals(first, store.read()!!.getString("refresh"))
        // A forced refresh stores a new credential and leaves no pending "next".
        runBlocking { api.token(force = true) }
        val second = store.read()!!
        assertNotEquals(first, second.getString("refresh"))
        assertFalse(second.has("next"))
        // The answer to that rotation was lost: the same following credential is offered again.
        store.write(JSONObject().put("refresh", first).put("next", second.getString("refresh")).put("user", "samsung"))
        runBlocking { api.token(force = true) }
        // Offering the old credential with its pending successor ends up storing that successor.
        assertEquals(second.getString("refresh"), store.read()!!.getString("refresh"))
        // A spent credential offered with a new one means a copy: the session ends everywhere.
        store.write(JSONObject().put("refresh", first).put("user", "samsung"))
        failure { api.token(force = true) }.let { assertEquals(401, it.status) }
        // The wipe clears the store and empties the identity.
        assertNull(store.read())
        assertEquals("", api.identity)
        store.write(second)
        // The rotated credential is refused too, so the session has ended on the server as well.
        failure { api.token(force = true) }.let { assertEquals(401, it.status) }
    }

    @Test
    fun onlyThePlacedAcceptedCallMayBeJoinedByItsParticipants() {
        val call = TestCall("c1", "motorola", "samsung", "accepted")
        // Joining needs three things: a participant, the call's own id, and a status of accepted
        // or active.
        assertTrue(call.mayJoin("samsung", "c1") && call.copy(status = "active").mayJoin("motorola", "c1"))
        assertFalse(call.mayJoin("motorola", "c2") || call.mayJoin("nokia", "c1") || call.copy(status = "ringing").mayJoin("motorola", "c1"))
        val statuses = listOf("ringing", "accepted", "active", "ended", "rejected", "cancelled", "timeout", "failed")
        // drop(3) leaves ended, rejected, cancelled, timeout and failed as the terminal statuses;
        // ringing, accepted and active are not terminal.
        assertEquals(statuses.drop(3), statuses.filter { call.copy(status = it).terminal })
    }
}
