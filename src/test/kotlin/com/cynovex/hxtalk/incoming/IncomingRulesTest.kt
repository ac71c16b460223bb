/*
 * Plain JUnit checks, with no Android runtime, of the pure rules behind incoming calls: push
 * parsing, verified-call deadlines, the notice feed, reply validation, the notification plan with
 * its fallback, and the screen's entry, status and close decisions. Each test builds inputs
 * directly and calls the rule objects, so nothing is shared between tests except the two ids that
 * each test instance creates.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountCallIdentity
import com.cynovex.hxtalk.account.AccountParticipant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that decide whether an incoming call is believed, and how it is presented. */
class IncomingRulesTest {
    private fun id() = UUID.randomUUID().toString()
    /**
     * JUnit makes a new instance for each test, so me and ana differ between tests but stay fixed
     * within one.
     */
    private val me = id()
    private val ana = id()

    /**
     * Starts from a valid payload; adding the changes map replaces keys with the same name.
     */
    private fun hint(vararg changes: Pair<String, String>) = IncomingPushHint.parse(mapOf(
        "type" to "hx_call_alert_v1", "event_id" to id(), "call_id" to id(), "account_id" to me, "session_id" to id(),
        "expires_at" to "1800000000",
    ) + changes)

    @Test
    fun aPushIsTakenOnlyInItsOwnTypeWithCanonicalIdsAndAnExpiry() {
        assertNotNull(hint())
        assertNull(hint("type" to "hx_direct_message_v1"))
        // An uppercased UUID is refused, so ids must be in lowercase form.
        assertNull(hint("call_id" to id().uppercase()))
        // An expires_at of "0" is refused.
        assertNull(hint("expires_at" to "0"))
        assertNull(IncomingPushHint.parse(mapOf("type" to "hx_call_alert_v1")))
    }

    /**
     * Both participants are given: the caller as joined with a display name, and this account with
     * the status under test.
     */
    private fun verified(status: String, expires: Long, serverTime: Long, requestStarted: Long = 5_000) = VerifiedIncoming(
        AccountCallIdentity(me, id(), "access"),
        AccountCall(id(), ana, "ringing", listOf(
            AccountParticipant(ana, "joined", "HEARING", "Ana Anić"),
            AccountParticipant(me, status, null),
        )),
        created = 100, expires = expires, serverTime = serverTime, requestStarted = requestStarted,
    )

    @Test
    fun aCallIsIncomingWhileThisAccountIsInvitedAndTheServersRingLasts() {
        assertTrue(verified("invited", expires = 130, serverTime = 100).incoming)
        // When expires equals serverTime the call is not incoming, so the ring must still have
        // time left.
        assertFalse(verified("invited", expires = 100, serverTime = 100).incoming)
        assertFalse(verified("accepted", expires = 130, serverTime = 100).incoming)
        // The remaining ring counts from the request's start on this phone's clock, at most 45 s.
        assertEquals(5_000L + 30_000, verified("invited", expires = 130, serverTime = 100).deadline)
        // 500 − 100 = 400 s is capped at 45 s, giving 5 000 + 45 000.
        assertEquals(5_000L + 45_000, verified("invited", expires = 500, serverTime = 100).deadline)
        // The name comes from the caller's participant entry; this account's own entry has no
        // name.
        assertEquals("Ana Anić", verified("invited", expires = 130, serverTime = 100).callerName)
    }

    /**
     * Both created times are 100; expires defaults to 200.
     */
    private fun notice(call: String, kind: String, expires: Long = 200) = CallNotice(id(), call, ana, kind, 100, 100, expires, null, null)

    @Test
    fun onlyUnresolvedUnexpiredRingsAreStillIncoming() {
        val ringing = id(); val missed = id(); val old = id()
        // The ringing call appears twice and is kept once; the missed call is resolved by its
        // later notice; the old call expired at 150, before the server time of 160.
        val feed = listOf(notice(ringing, "incoming"), notice(ringing, "incoming"), notice(missed, "incoming"),
            notice(missed, "missed"), notice(old, "incoming", expires = 150))
        assertEquals(listOf(ringing), IncomingContract.incoming(feed, serverTime = 160).map { it.call })
    }

    @Test
    fun aQuickReplyIsNotBlankWithinTheLimitAndWithoutControlCharacters() {
        assertTrue(IncomingContract.validReply(IncomingContract.CANNED_REPLY))
        // Tab and newline are allowed; the BEL character is not.
        assertTrue(IncomingContract.validReply("a\tb\nc"))
        assertFalse(IncomingContract.validReply("  "))
        assertFalse(IncomingContract.validReply("a\u0007"))
        // Each emoji is two UTF-16 chars, yet REPLY_LIMIT of them passes, so the limit does not
        // count UTF-16 units.
        assertTrue(IncomingContract.validReply("😀".repeat(IncomingContract.REPLY_LIMIT)))
        assertFalse(IncomingContract.validReply("x".repeat(IncomingContract.REPLY_LIMIT + 1)))
    }

    @Test
    fun theAlertFitsTheScreenAndFallsBackToABannerWhenFullScreenIsRefused() {
        // A visible app gets the plain plan, whatever the lock state.
        assertEquals(IncomingNotificationPlan.VISIBLE_PLAIN, IncomingNotificationPolicy.plan(visible = true, unlocked = false, fullScreenAllowed = true))
        assertEquals(IncomingNotificationPlan.LOCKED_CALL, IncomingNotificationPolicy.plan(visible = false, unlocked = false, fullScreenAllowed = true))
        assertEquals(IncomingNotificationPlan.PERSISTENT_BANNER, IncomingNotificationPolicy.plan(visible = false, unlocked = true, fullScreenAllowed = true))
        assertEquals(IncomingNotificationPlan.BANNER, IncomingNotificationPolicy.plan(visible = false, unlocked = false, fullScreenAllowed = false))
        val tried = mutableListOf<IncomingNotificationPlan>()
        // post tries the given plan; on SecurityException it retries with BANNER and returns that
        // attempt's result.
        assertTrue(IncomingNotificationPolicy.post(IncomingNotificationPlan.LOCKED_CALL) {
            tried += it
            if (it == IncomingNotificationPlan.LOCKED_CALL) throw SecurityException("full screen") else true
        })
        assertEquals(listOf(IncomingNotificationPlan.LOCKED_CALL, IncomingNotificationPlan.BANNER), tried)
        // When BANNER itself throws, post returns false with nothing further to try.
        assertFalse(IncomingNotificationPolicy.post(IncomingNotificationPlan.BANNER) { throw SecurityException("denied") })
    }

    @Test
    fun theScreenKeepsAnExplicitActionAndClosesOnlyARingThatEnded() {
        // An automatic ring entry does not replace an explicit reply action, but it does replace a
        // view action.
        assertTrue(IncomingEntryPolicy.ignoreAutomatic("reply", "ring"))
        assertFalse(IncomingEntryPolicy.ignoreAutomatic("view", "ring"))
        // ended outranks every other flag.
        assertEquals(IncomingCallStatus.ENDED, IncomingCallStatusPolicy.state(ended = true, confirmed = true, available = true, opening = true, failure = false))
        assertEquals(IncomingCallStatus.UNCONFIRMED, IncomingCallStatusPolicy.state(ended = false, confirmed = false, available = false, opening = false, failure = true))
        assertTrue(IncomingEndPolicy.close(true, true, false, false, false, "view"))
        assertFalse(IncomingEndPolicy.close(true, true, false, false, false, "reply"))
        // The same ended call stays open while a reply is pending.
        assertFalse(IncomingEndPolicy.close(true, true, false, pendingReply = true, editing = false, action = "view"))
    }
}
