/*
 * Drives MainActivity under Robolectric through the Phone helper, tapping and typing by visible
 * label and awaiting screen texts. It checks the welcome screen, demo sign-up and sign-in, the
 * lockout, cancel, the resend countdown and number checks. Phone's rule has the lower order, so
 * JUnit runs it outside the compose rule. Each test begins with phone.launch(), and a second
 * launch inside a test stands for reopening the app.
 */
package com.cynovex.hxtalk.registration

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cynovex.hxtalk.demo.PreferencesStore
import com.cynovex.hxtalk.demo.UserPreferences
import host.Phone
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start and the local demo registration (jobs 1 and 2), as a new user does them in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RegistrationJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 0) val phone = Phone(compose)

    /**
     * Reaches the code step for a number through either start button; the awaited line shows the
     * demo code is 123456, which the tests enter as the right one.
     */
    private fun codeStep(number: String, start: String = "Novi korisnik") {
        phone.launch()
        phone.tap(start)
        phone.type("Broj telefona", number)
        phone.tap("Pošalji kod")
        phone.await("Lokalni testni kod: 123456")
    }

    private fun enter(code: String) {
        phone.type("Kod", code)
        phone.tap("Potvrdi kod")
    }

    @Test
    fun opensOnTheWelcomeScreen() {
        phone.launch()
        listOf("HX Talk", "Dobro došli", "Prijavi se", "Novi korisnik").forEach { phone.await(it) }
    }

    @Test
    fun newUserRegistersAndARelaunchStaysSignedIn() {
        phone.launch()
        phone.tap("Novi korisnik")
        // With Slovenija chosen, the national 031 123 456 becomes +38631123456, as the Broj line
        // below expects.
        phone.tap("Država")
        phone.tap("Slovenija (+386)")
        phone.type("Broj telefona", "031 123 456")
        phone.tap("Pošalji kod")
        phone.await("Broj: +38631123456")
        enter("111111")
        phone.await("Testni kod nije ispravan.")
        enter("123456")
        phone.type("Ime", "Tina Test")
        phone.tap("Ne čujem")
        phone.tap("Završi registraciju")
        phone.await("Tina Test").await("1. MOJ PROFIL")
        phone.launch()
        phone.await("Tina Test")
        assertFalse(phone.has("Dobro došli"))
    }

    @Test
    fun fiveWrongCodesLockTheStep() {
        codeStep("0911130001")
        repeat(5) { enter("999999") }
        phone.await("Previše pogrešnih pokušaja.")
        // After five wrong codes even the right one is refused, and the profile step never shows.
        enter("123456")
        phone.await("Previše pogrešnih pokušaja.")
        assertFalse(phone.has("Kako vas drugi vide?"))
    }

    @Test
    fun signInOpensTheProfileSavedForTheNumber() {
        // A saved but signed-out profile for +385911130002; signing in with the same number in
        // national form must find it.
        PreferencesStore(phone.app).save(
            UserPreferences(name = "Vesna", phoneE164 = "+385911130002", demoProfileCompleted = true, demoSignedIn = false),
        )
        codeStep("091 113 0002", start = "Prijavi se")
        enter("123456")
        phone.await("Vesna").await("1. MOJ PROFIL")
    }

    @Test
    fun cancelReturnsToWelcome() {
        codeStep("0911130003")
        phone.tap("Odustani")
        phone.await("Dobro došli")
    }

    @Test
    fun resendWaitsOutItsCountdown() {
        codeStep("0911130004")
        // Resend starts disabled with a 30 s countdown; waiting 31 s frees it, and a resend
        // restarts the count.
        assertTrue(phone.screen().contains("[Ponovno slanje za 30 s] (disabled)"))
        phone.wait(31.0)
        phone.tap("Ponovno pošalji kod")
        phone.await("Ponovno slanje za 30 s")
    }

    @Test
    fun emptyOrShortNumberIsRefused() {
        phone.launch()
        phone.tap("Novi korisnik")
        // Send stays disabled while the field is empty; three digits enable it but are refused
        // without issuing a code.
        assertTrue(phone.screen().contains("[Pošalji kod] (disabled)"))
        phone.type("Broj telefona", "091")
        phone.tap("Pošalji kod")
        phone.await("Provjerite broj i odabranu državu.")
        assertFalse(phone.has("Lokalni testni kod"))
    }
}
