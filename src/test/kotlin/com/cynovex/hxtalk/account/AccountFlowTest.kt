/*
 * Drives the app end to end under Robolectric. The Phone rule launches MainActivity, types and
 * taps by visible label, and reads the screen, while a stub server holds the accounts and sessions
 * that tests read under StubServer.lock. Each test goes through the phone sign-in with the code
 * from Peer.code, then checks that the UI, the auth saved in AndroidAuthVault and the server's
 * records agree. AccountProcess.end runs before and after every test to drop process-wide state;
 * tests also call it mid-way, followed by launch, to act as a restart.
 */
package com.cynovex.hxtalk.account

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cynovex.hxtalk.ui.AccountNavigation
import host.Peer
import host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Accounts
import stub.server.Session
import stub.server.StubServer

/** Account sign-in as a new user does it, from the welcome screen of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    /**
     * An empty compose rule starts no activity; the Phone rule launches one and drives it through
     * this rule.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    /**
     * Order 0 makes this the outer rule, set up before the compose rule and torn down after it.
     */
    @get:Rule(order = 0) val phone = Phone(compose)

    /** Each test is a fresh start of the app, and leaves none of its state to the next. */
    @Before @After
    fun endProcess() = AccountProcess.end()

    /**
     * Reads the storage the app writes, under the internet test profile.
     */
    private fun vault() = AndroidAuthVault(phone.app, AuthTestProfiles.internet)

    /**
     * The last session for that number is the newest sign-in. It is read under the stub server's
     * lock.
     */
    private fun serverSession(number: String): Session =
        synchronized(StubServer.lock) { Accounts.sessions.last { it.account.phone == number } }

    private fun openAccount() {
        phone.launch()
        phone.tap("Prijava HX Talk računom")
        phone.await("Prijava računom")
    }

    private fun requestCode(number: String) {
        // The field takes the national part, so the +385 prefix is removed; for example,
        // +385912000104 becomes 912000104.
        phone.type("Broj telefona", number.removePrefix("+385"))
        phone.tap("Pošalji kod")
        phone.await("Unesite SMS kod")
    }

    /** Signs a new account in and leaves the contacts step: the home shell shows. */
    private fun signIn(number: String) {
        openAccount()
        requestCode(number)
        phone.type("Kod", Peer.code("sms", number))
        phone.tap("Potvrdi kod")
        phone.await("Vaši kontakti")
        // Skips the contacts permission step so that the home shell opens.
        phone.tap("Ne sada")
        phone.await("Postavke")
    }

    @Test
    fun accountEntryOpensTheFlowAndBackLeavesIt() {
        phone.launch()
        phone.await("Dobro došli")
        phone.tap("Prijava HX Talk računom")
        phone.await("Unesite svoj broj telefona")
        phone.tap("Natrag")
        phone.await("Dobro došli")
        assertFalse(phone.has("Prijava računom"))
    }

    @Test
    fun emptyNumberIsRefused() {
        openAccount()
        phone.type("Broj telefona", "   ")
        // The screen dump marks the disabled button; the tap that follows must leave the screen
        // unchanged.
        assertTrue(phone.screen().contains("[Pošalji kod] (disabled)"))
        phone.tap("Pošalji kod")
        assertTrue(phone.has("Prijava računom"))
        assertFalse(phone.has("Unesite SMS kod"))
    }

    @Test
    fun wrongCodeIsRefusedAndNoAccountIsMade() {
        val number = "+385912000103"
        openAccount()
        requestCode(number)
        // Picks a wrong code that differs from the right one, whichever value the right one has.
        phone.type("Kod", if (Peer.code("sms", number) == "111111") "222222" else "111111")
        phone.tap("Potvrdi kod")
        phone.await("Kod nije ispravan")
        assertTrue(phone.has("Prijava računom"))
        // Neither the server nor the vault gained an account.
        assertNull(synchronized(StubServer.lock) { Accounts.byPhone(number) })
        assertNull(vault().read())
    }

    @Test
    fun numberGetsCodeAndRightCodeSignsInANewAccount() {
        val number = "+385912000104"
        openAccount()
        requestCode(number)
        assertTrue(phone.has("Kod je poslan na broj $number"))
        phone.type("Kod", Peer.code("sms", number))
        phone.tap("Potvrdi kod")
        // A new account made through Firebase goes past email protection to the contacts step.
        phone.await("Vaši kontakti")
        val account = synchronized(StubServer.lock) { Accounts.byPhone(number) }
        assertNotNull(account)
        val saved = vault().read()!!
        assertEquals(account!!.id, saved.account)
        // The vault holds the server's account id, the contacts step and the refresh token of the
        // newest server session.
        assertEquals(AccountStep.CONTACTS, saved.onboarding)
        assertEquals(serverSession(number).refresh, saved.refresh)
    }

    @Test
    fun emailProtectionCanBeSkipped() {
        val number = "+385912000105"
        signIn(number)
        // The app stopped after the grant was saved, before it moved on from protection.
        vault().write(vault().read()!!.copy(onboarding = AccountStep.PROTECTION))
        // The restart makes the app resume from the saved PROTECTION step.
        AccountProcess.end()
        phone.launch()
        phone.tap("Prijava HX Talk računom")
        phone.await("Zaštitite račun")
        phone.tap("Preskoči")
        phone.await("Vaši kontakti")
        assertEquals(AccountStep.CONTACTS, vault().read()!!.onboarding)
    }

    @Test
    fun homeShellShowsItsThreePages() {
        signIn("+385912000106")
        assertTrue(phone.has("Novi razgovor"))
        phone.tap("Kontakti")
        phone.await("Dopustite pristup kontaktima")
        phone.tap("Postavke")
        phone.await("Moj profil")
        phone.tap("Razgovor")
        phone.await("Novi razgovor")
        // After the pages have been visited, the saved step is HOME.
        assertEquals(AccountStep.HOME, vault().read()!!.onboarding)
    }

    @Test
    fun relaunchRestoresTheSessionAndRotatesTheRefreshToken() {
        val number = "+385912000107"
        signIn(number)
        val session = serverSession(number)
        val before = session.refresh
        AccountProcess.end()
        phone.launch()
        phone.await("Dobro došli")
        phone.tap("Prijava HX Talk računom")
        phone.await("Postavke")
        assertTrue(phone.has(number))
        // The relaunch spent the old refresh token. The session is still not revoked, and the
        // vault holds the new token.
        assertNotEquals(before, session.refresh)
        assertFalse(session.revoked)
        assertEquals(session.refresh, vault().read()!!.refresh)
    }

    @Test
    fun displayNameIsSavedOnTheServer() {
        val number = "+385912000108"
        signIn(number)
        phone.tap("Postavke")
        phone.type("Ime koje drugi vide", "  Ana Horvat ")
        phone.tap("Spremi ime")
        phone.await("Ime je spremljeno.")
        // The padded name is stored trimmed on the server, and it still shows after a restart.
        assertEquals("Ana Horvat", synchronized(StubServer.lock) { Accounts.byPhone(number)!!.displayName })
        AccountProcess.end()
        phone.launch()
        phone.tap("Prijava HX Talk računom")
        phone.await("Ana Horvat")
    }

    @Test
    fun recoveryEmailIsRefusedWhileFirebaseVerifies() {
        val number = "+385912000109"
        signIn(number)
        phone.tap("Postavke")
        phone.tap("Sigurnost računa")
        phone.await("E-mail za oporavak nije dodan.")
        phone.type("E-mail adresa", "ana@hx.test")
        phone.tap("Dodaj e-mail")
        phone.await("E-mail za oporavak još nije dostupan uz ovu prijavu.")
        // The server's record gains no email.
        assertNull(synchronized(StubServer.lock) { Accounts.byPhone(number)!!.email })
        phone.tap("Natrag")
        phone.await("Postavke")
    }

    @Test
    fun settingsKeepSpeechLanguageAndVoice() {
        val number = "+385912000110"
        signIn(number)
        phone.tap("Postavke")
        phone.tap("Jezik")
        phone.tap("Deutsch")
        phone.tap("Muški")
        phone.tap("Ozbiljan")
        phone.tap("Razgovor")
        phone.tap("Postavke")
        phone.await("Moj glas")
        assertTrue(phone.screen().contains("[✓ Ozbiljan] (selected)"))
        assertTrue(phone.has("Deutsch"))
        val user = synchronized(StubServer.lock) { Accounts.byPhone(number)!!.id }
        // Preferences are keyed by account id: the language is stored as a code, and the voice as
        // an enum name.
        val preferences = phone.app.getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE)
        assertEquals("de", preferences.getString("soniox_language_$user", null))
        assertEquals("MALE", preferences.getString("auth_voice_${user}_preferred", null))
    }

    @Test
    fun signOutAsksFirstThenEndsTheSessionOnTheServer() {
        val number = "+385912000111"
        signIn(number)
        phone.tap("Postavke")
        phone.tap("로그아웃")
        phone.await("현재 기기에서만 로그아웃합니다.")
        val session = serverSession(number)
        assertFalse(session.revoked)
        // Index 1 is the second control with the same label, the one in the confirmation; the
        // session is revoked only after it is tapped.
        phone.tap("로그아웃", 1)
        phone.await("Prijava računom")
        assertTrue(session.revoked)
        assertNull(vault().read())
    }
}

/**
 * The app's process ends (the host's part; also the start command's `restart`): its process-wide
 * account state goes, as on a phone (the cached sessions with their access tokens, the open flow).
 */
internal object AccountProcess {
    /**
     * Closes the account flow flag and empties the private sessions map of IncomingSessions,
     * reached by reflection.
     */
    fun end() {
        AccountNavigation.open.value = false
        val sessions = IncomingSessions::class.java.getDeclaredField("sessions").apply { isAccessible = true }
        (sessions.get(IncomingSessions) as MutableMap<*, *>).clear()
    }
}
