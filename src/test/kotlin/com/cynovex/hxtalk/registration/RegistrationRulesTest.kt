/*
 * Runs the registration controller from RegistrationFactory on a LocalProfilesStore backed by an
 * in-memory map, with a clock that reads the mutable now field, so each test moves time by adding
 * milliseconds. Tests drive the controller only through its public calls and read its state, while
 * toCode and register walk the usual path and assert the step reached. The profile tests share one
 * store across sign-outs, sign-ins, a phone change and a second controller to check what is kept
 * for each number.
 */
package com.cynovex.hxtalk.registration

import com.cynovex.hxtalk.demo.LocalProfilesStore
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.demo.ProfileStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules of the local demo registration: code timing, lockout, numbers, profiles by number. */
class RegistrationRulesTest {
    /** The device's key-value storage, in memory. */
    private class MemoryStorage : ProfileStorage {
        val values = mutableMapOf<String, Any>()
        override fun string(key: String, fallback: String?) = values[key] as String? ?: fallback
        override fun boolean(key: String, fallback: Boolean) = values[key] as Boolean? ?: fallback
        override fun write(values: Map<String, Any?>, removed: Set<String>, synchronous: Boolean): Boolean {
            // A null value removes its key, as does each key in removed; the write always reports
            // success.
            values.forEach { (k, v) -> if (v == null) this.values.remove(k) else this.values[k] = v }
            removed.forEach { this.values.remove(it) }
            return true
        }
    }

    private var now = 1_000_000L
    private val store = LocalProfilesStore(MemoryStorage())
    /**
     * The clock lambda is read on each call, so raising now after a step moves the controller's
     * time.
     */
    private val c = RegistrationFactory.create(store) { now }
    /**
     * A getter, so every use reads the latest state rather than a snapshot.
     */
    private val s get() = c.state.value

    private fun toCode(number: String, signIn: Boolean = false) {
        if (signIn) c.startSignIn() else c.startNewUser()
        c.setPhone(number)
        c.requestCode()
        assertEquals(RegistrationStep.CODE, s.step)
    }

    private fun register(number: String, name: String) {
        toCode(number)
        c.confirmCode("123456")
        c.setName(name)
        c.setMode(ParticipationMode.TEXT)
        c.finishProfile()
        assertEquals(RegistrationStep.COMPLETE, s.step)
    }

    @Test
    fun codeExpiresAfterFiveMinutes() {
        toCode("0911230001")
        // Exactly five minutes after sending, the code already counts as expired; the resend right
        // after is allowed because its 30 s countdown has long run out.
        now += 300_000
        c.confirmCode("123456")
        assertEquals(RegistrationError.CODE_EXPIRED, s.error)
        // A resend issues a new code with a new five minutes.
        c.resendCode()
        now += 299_999
        c.confirmCode("123456")
        assertEquals(RegistrationStep.PROFILE, s.step)
    }

    @Test
    fun fiveWrongCodesLockTheChallengeUntilResend() {
        toCode("0911230002")
        // A five-digit code is a format error that does not count as an attempt: after it plus
        // four wrong codes the step is still open, and only the fifth wrong code locks it.
        c.confirmCode("12345")
        assertEquals(RegistrationError.CODE_FORMAT, s.error)
        repeat(4) { c.confirmCode("654321") }
        assertEquals(RegistrationError.CODE_WRONG, s.error)
        c.confirmCode("654321")
        assertEquals(RegistrationError.CODE_LOCKED, s.error)
        c.confirmCode("123456")
        assertEquals(RegistrationError.CODE_LOCKED, s.error)
        assertEquals(RegistrationStep.CODE, s.step)
        // Waiting out the 30 s countdown lets the resend issue a new code, which lifts the lock.
        now += 30_000
        c.resendCode()
        c.confirmCode("123456")
        assertEquals(RegistrationStep.PROFILE, s.step)
    }

    @Test
    fun resendWaitsThirtySeconds() {
        toCode("0911230003")
        assertEquals(30, s.resendSeconds)
        // With 999 ms left the countdown shows 1 s, so it rounds up; a resend then fails with
        // WAIT, and 999 ms later it goes through and restarts at 30.
        now += 29_001
        c.refreshCountdown()
        assertEquals(1, s.resendSeconds)
        c.resendCode()
        assertEquals(RegistrationError.WAIT, s.error)
        now += 999
        c.resendCode()
        assertNull(s.error)
        assertEquals(30, s.resendSeconds)
    }

    @Test
    fun phoneNumbersFollowTheCountry() {
        val hr = PhoneCountry.HR
        assertEquals("+385911234567", PhoneNumbers.normalize("091 123 4567", hr))
        // A number already in + form keeps its own calling code whatever country is chosen; the
        // Croatian and Slovene trunk zero is dropped, while the Italian leading zero is kept.
        assertEquals("+385911234567", PhoneNumbers.normalize("+385 91 123-4567", PhoneCountry.DE))
        assertEquals("+38631123456", PhoneNumbers.normalize("031123456", PhoneCountry.SI))
        assertEquals("+12025550123", PhoneNumbers.normalize("2025550123", PhoneCountry.US))
        assertEquals("+390612345678", PhoneNumbers.normalize("0612345678", PhoneCountry.IT))
        // Too short, too long, a trunk zero after the calling code, letters, all zeros, no country.
        listOf("", "091", "091123456789", "+3850911234567", "091a234567", "0000000000", "+999123456789")
            .forEach { assertNull(it, PhoneNumbers.normalize(it, hr)) }
    }

    @Test
    fun signInFindsTheProfileOfItsNumber() {
        register("0911230004", "Ana")
        c.signOut()
        register("0911230005", "Bruno")
        c.signOut()
        toCode("0911230004", signIn = true)
        c.confirmCode("123456")
        assertEquals(RegistrationStep.COMPLETE, s.step)
        // The signed-in store holds Ana's name and mode, not those of Bruno, who registered after
        // her.
        assertEquals("Ana", store.read().name)
        assertEquals(ParticipationMode.TEXT, store.read().mode)
        // A restart comes back signed in; an unknown number offers a new profile.
        assertEquals(RegistrationStep.COMPLETE, RegistrationFactory.create(store) { now }.state.value.step)
        c.signOut()
        toCode("0911230006", signIn = true)
        c.confirmCode("123456")
        assertEquals(RegistrationStep.UNKNOWN_PROFILE, s.step)
        c.cancel()
        assertEquals(RegistrationStep.WELCOME, s.step)
    }

    @Test
    fun phoneChangeKeepsTheProfileUnderTheNewNumber() {
        register("0911230007", "Bruno")
        c.signOut()
        register("0911230008", "Cvita")
        c.startPhoneChange()
        c.setPhone("0911230007")
        c.requestCode()
        c.confirmCode("123456")
        // Moving to a number that already has a profile is refused only at code confirmation, and
        // cancel returns to the signed-in profile.
        assertEquals(RegistrationError.PHONE_IN_USE, s.error)
        c.cancel()
        assertEquals(RegistrationStep.COMPLETE, s.step)
        c.startPhoneChange()
        assertEquals(RegistrationPurpose.CHANGE_PHONE, s.purpose)
        c.setPhone("0911230009")
        c.requestCode()
        c.confirmCode("123456")
        assertEquals(RegistrationStep.COMPLETE, s.step)
        // The profile moves to the new number: the old number no longer finds it, and the other
        // user's profile stays untouched.
        assertEquals("+385911230009", store.read().phoneE164)
        assertEquals("Cvita", store.findDemoProfile("+385911230009")?.name)
        assertNull(store.findDemoProfile("+385911230008"))
        assertEquals("Bruno", store.findDemoProfile("+385911230007")?.name)
    }
}
