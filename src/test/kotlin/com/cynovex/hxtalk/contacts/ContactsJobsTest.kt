/*
 * Drives the contacts screen end to end under Robolectric. Each test signs a fresh account in
 * through the Phone host, fills the stub address book and answers the READ_CONTACTS prompt. It
 * then checks the screen text, the intents the app opened and the stub server's consent records.
 * The helpers run in a fixed order: openContacts signs in and opens the contacts tab, grant allows
 * the permission and switches to the all group, and consent taps the discovery button and polls
 * until a mark shows. Stub server state is read under StubServer.lock, and the account process and
 * address book are reset around every test.
 */
package com.cynovex.hxtalk.contacts

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.cynovex.hxtalk.account.AccountProcess
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.account.AndroidAuthVault
import com.cynovex.hxtalk.account.AuthTestProfile
import com.cynovex.hxtalk.account.AuthTestProfiles
import com.cynovex.hxtalk.history.visibleDirectThread
import host.Peer
import host.Phone
import host.answerPermissions
import host.opened
import host.receiveMessages
import host.signInAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.device.AddressBook
import stub.server.Accounts
import stub.server.Contacts
import stub.server.StubServer

/** The contacts screen as a new user meets it, from MainActivity's welcome screen. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    /**
     * Created without an activity, so the Phone rule launches the app; the same instance is handed
     * to both rules below.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val composeRule = compose
    /**
     * Lower order runs outermost, so Phone is set up before the compose rule and torn down after
     * it.
     */
    @get:Rule(order = 0) val phone = Phone(compose)

    /**
     * Runs both before and after each test, so every test starts with no account process and an
     * empty device address book, whatever the previous test left behind.
     */
    @Before @After
    fun fresh() {
        AccountProcess.end()
        AddressBook.clear()
    }

    /** Signs a new account in (past the onboarding's contacts step) and opens Kontakti. */
    private fun openContacts(number: String) {
        phone.signInAccount(number)
        phone.tap("Kontakti")
    }

    /** Allows the app's request for the address book, then opens Svi. */
    private fun grant() {
        // The grant is recorded before answerPermissions replies to the pending request with it;
        // tapping the all group then lists every device contact, not only recognised ones.
        phone.grant("READ_CONTACTS")
        phone.answerPermissions()
        phone.tap("Svi")
    }

    /** Consents to discovery and waits for its marks ([mark], a button, shows). */
    private fun consent(mark: String) {
        // The button is found by its full text, so changing that wording breaks every test that
        // consents.
        phone.tap("Dopusti čitanje kontakata i pošalji odabrani broj radi provjere.")
        until { shows(mark) }
    }

    private fun until(done: () -> Boolean) {
        // Up to 50 polls 0.1 s apart, about 5 s; it returns at the first true check, and otherwise
        // fails with the whole screen dump so the failure shows what was visible.
        repeat(50) { if (done()) return; phone.wait(0.1) }
        error("waited 5 s in vain; screen:\n${phone.screen()}")
    }

    /** A button by its text or description. */
    private fun shows(button: String) = "[$button]" in phone.screen()

    /**
     * The !! fails the test if no account has that number; a null result means the server holds no
     * consent for that account.
     */
    private fun consentOf(number: String) =
        synchronized(StubServer.lock) { Contacts.consents[Accounts.byPhone(number)!!.id] }

    @Test
    fun deniedPermissionExplainsAndOffersSettings() {
        openContacts("+385915000101")
        // Denying instead of granting must lead to the explanation text and a button to the app's
        // system settings page.
        phone.deny("READ_CONTACTS")
        phone.answerPermissions()
        phone.await("Otvori Android postavke")
        assertTrue(phone.has("Imena i fotografije ostaju na telefonu."))
        phone.tap("Otvori Android postavke")
        // opened() lists the intents the app started; the last one comes from the settings tap.
        val settings = phone.opened().last()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The package: URI selects this app's details page for
        // ACTION_APPLICATION_DETAILS_SETTINGS.
        assertEquals("package:com.cynovex.hxtalk", settings.dataString)
    }

    @Test
    fun grantedContactsShowInAllAndNoneIsRegisteredBeforeDiscovery() {
        // One number is in local form and one already in +385 form; both must still appear under
        // the all group.
        AddressBook.add("Ana Anić", "0915001201")
        AddressBook.add("Bruno Babić", "+385915001202")
        openContacts("+385915000102")
        phone.grant("READ_CONTACTS")
        phone.answerPermissions()
        // Before discovery the default group lists only recognised contacts, so it shows the empty
        // notice and no device contact.
        phone.await("Još nema prepoznatih kontakata.")
        assertFalse(phone.has("Ana Anić"))
        phone.tap("Svi")
        phone.await("Ana Anić")
        // With no discovery run, every contact shows the unchecked status.
        assertTrue(phone.has("Bruno Babić") && phone.has("Status još nije provjeren"))
    }

    @Test
    fun searchFindsByNameOrNumberAndAnEmptySearchShowsAll() {
        AddressBook.add("Ana Anić", "0915001301")
        AddressBook.add("Đuro Đurić", "+385915001302")
        openContacts("+385915000103")
        grant()
        // The query has no diacritic yet finds the name that starts with Đ and excludes the other
        // contact, so matching ignores that accent.
        phone.type("Pretraži kontakte", "duro")
        assertTrue(phone.has("Đuro Đurić") && !phone.has("Ana Anić"))
        // 1301 is the tail of the first contact's number, so a digit fragment matches by number.
        phone.type("Pretraži kontakte", "1301")
        assertTrue(phone.has("Ana Anić") && !phone.has("Đuro Đurić"))
        // An empty query brings back the full list rather than showing nothing.
        phone.type("Pretraži kontakte", "")
        assertTrue(phone.has("Ana Anić") && phone.has("Đuro Đurić"))
    }

    /**
     * Twenty-one names, one per initial letter including Č, Š and Ž, each given a number from its
     * index in two digits (index 3, Čedo, gets 0915001403); the list is long enough that the first
     * screen shows the A end but not Ž.
     */
    @Test
    fun alphabetRailJumpsToTheLetter() {
        "Ana Bruno Cvita Čedo Dario Ema Filip Goran Hana Ivo Jura Karlo Lana Marko Nina Olga Petar Sara Šime Tina Žana"
            .split(' ').forEachIndexed { i, name -> AddressBook.add(name, "09150014%02d".format(i)) }
        openContacts("+385915000104")
        grant()
        assertTrue(phone.has("Ana") && !phone.has("Žana"))
        // Rail letters are tapped by their description; jumping to Ž scrolls the A entries out of
        // view.
        phone.tap("Kontakti: Ž")
        assertTrue(phone.has("Žana") && !phone.has("Ana"))
        // Č is a letter of its own, apart from C, so jumping to it hides the C name listed just
        // before.
        phone.tap("Kontakti: Č")
        assertTrue(phone.has("Čedo") && !phone.has("Cvita"))
    }

    @Test
    fun discoveryAfterConsentMarksTheNumbersThatHaveAccounts() {
        AddressBook.add("Ana Anić", "0915001501")
        AddressBook.add("Bruno Babić", "+385915001502")
        // The peer signs in with the second contact's number, so only that number has an account
        // on the stub server.
        Peer("+385915001502").signIn()
        openContacts("+385915000105")
        grant()
        // No consent is stored before the user agrees to discovery.
        assertNull(consentOf("+385915000105"))
        // Waits for a call button, which appears only once a registered contact has been marked.
        consent("Nazovi")
        // Bruno has an account: call and message; Ana has none: an invitation.
        assertTrue(shows("Pošalji poruku") && shows("Pozovi u HX Talk"))
        phone.tap("Imaju HX Talk")
        assertTrue(phone.has("Bruno Babić") && !phone.has("Ana Anić"))
        // Both numbers asked, with and without an account, are recorded in +385 form: the local
        // 0915001501 is stored as +385915001501.
        assertEquals(setOf("+385915001501", "+385915001502"), consentOf("+385915000105")!!.asked)
    }

    @Test
    fun revokingConsentClearsTheMarksOnServerAndDevice() {
        AddressBook.add("Bruno Babić", "+385915001602")
        Peer("+385915001602").signIn()
        openContacts("+385915000106")
        grant()
        consent("Nazovi")
        // Turning discovery off must drop the consent on the server and the marks on screen.
        phone.tap("Isključi automatsko pronalaženje")
        phone.await("Omogući pronalaženje kontakata")
        assertTrue(phone.has("Status još nije provjeren") && !shows("Nazovi"))
        assertNull(consentOf("+385915000106"))
        // Nothing is left on the device to restore on the next start.
        AccountProcess.end()
        phone.launch()
        phone.tap("Prijava HX Talk računom")
        phone.tap("Kontakti")
        phone.tap("Svi")
        phone.await("Omogući pronalaženje kontakata")
        assertFalse(shows("Nazovi"))
    }

    @Test
    fun checkingOneNumberMarksItAndAnUnknownOneShowsAsNotRegistered() {
        AddressBook.add("Ana Anić", "0915001701")
        AddressBook.add("Bruno Babić", "+385915001702")
        val bruno = Peer("+385915001702").signIn()
        openContacts("+385915000107")
        grant()
        // The app's own discovery, under the single-lookup setting (BuildConfig.CONTACTS_SINGLE_LOOKUP_ONLY).
        val account = ViewModelProvider(phone.activity, AccountViewModel.factory(AuthTestProfile.INTERNET_PILOT))
            .get("account-INTERNET_PILOT", AccountViewModel::class.java).contacts
        // Cancelled in the finally block, so no controller job outlives the test even when an
        // assertion fails.
        val scope = CoroutineScope(Dispatchers.Main)
        // With singleLookupOnly the controller checks only numbers passed to checkSelectedNumber,
        // not the whole book.
        val single = DeviceContactsController(AndroidDeviceContactsSource(phone.app), scope,
            discovery = account.discovery, selfIdentity = account.selfIdentity, singleLookupOnly = true)
        try {
            // Access is granted before openScreen, which then loads the two device contacts.
            single.updateAccess(ContactsAccess.GRANTED)
            single.openScreen()
            until { single.state.value.contacts.size == 2 }
            // The first contact has no account, so it expects NO_HX_TALK and a null server id; the
            // second expects HAS_HX_TALK and the peer's account id.
            for ((name, expected) in listOf("Ana Anić" to null, "Bruno Babić" to bruno.account)) {
                val contact = single.state.value.contacts.first { it.name == name }
                single.checkSelectedNumber(contact.id, contact.numbers[0].key, ContactDiscoveryConsent(true))
                // UNKNOWN is the status before any answer arrives, so this waits for the lookup to
                // finish.
                until { single.registration(contact).status != HxContactStatus.UNKNOWN }
                val registration = single.registration(contact)
                assertEquals(if (expected == null) HxContactStatus.NO_HX_TALK else HxContactStatus.HAS_HX_TALK, registration.status)
                assertEquals(expected, registration.serverUserId)
            }
        } finally { scope.cancel() }
    }

    @Test
    fun aContactWithoutAccountIsInvitedBySmsOrShare() {
        AddressBook.add("Ana Anić", "0915001801")
        openContacts("+385915000108")
        grant()
        consent("Pozovi u HX Talk")
        // Called once to clear the intents already recorded, so each single() below sees only the
        // intent from the next tap.
        phone.opened()
        phone.tap("Pozovi u HX Talk")
        phone.tap("Pošalji SMS")
        val sms = phone.opened().single()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The local number 0915001801 goes into the smsto URI as +385915001801.
        assertEquals("smsto:+385915001801", sms.dataString)
        assertEquals("Pridruži mi se u aplikaciji HX Talk, pa možemo razgovarati.", sms.getStringExtra("sms_body"))
        phone.tap("Pozovi u HX Talk")
        phone.tap("Podijeli")
        // Sharing goes through a chooser, and the share intent itself is carried in its
        // EXTRA_INTENT.
        val share = phone.opened().single()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The untyped getParcelableExtra is deprecated on newer Android; the suppression silences
        // only that warning.
        @Suppress("DEPRECATION")
        assertTrue((share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Pridruži mi se"))
    }

    @Test
    fun aRegisteredContactGetsAFirstMessageInItsThreadOrIsChosenForACall() {
        AddressBook.add("Bruno Babić", "+385915001902")
        val bruno = Peer("+385915001902").signIn()
        openContacts("+385915000109")
        grant()
        consent("Pošalji poruku")
        phone.tap("Pošalji poruku")
        phone.await("Poruka: Bruno Babić")
        phone.type("Poruka", "Bok Bruno")
        phone.tap("Pošalji")
        phone.await("Bok Bruno")
        var received = emptyList<String>()
        // Polls the peer up to 50 times, 0.2 s apart, until it has received something; once the
        // list is filled, the remaining iterations do nothing.
        repeat(50) { if (received.isEmpty()) { received = bruno.receiveMessages().map { it.getString("text") }; phone.wait(0.2) } }
        assertEquals(listOf("Bok Bruno"), received)
        // The stored sign-in supplies the origin, account and session that
        // visibleDirectThread.suppress takes.
        val auth = AndroidAuthVault(phone.app, AuthTestProfiles.internet).read()!!
        assertTrue(visibleDirectThread.suppress(auth.origin, auth.account, auth.session, bruno.account, true, true))
        phone.tap("Kontakti")
        // The call button only selects the contact; the notice confirms that no call was sent.
        phone.tap("Nazovi")
        phone.await("Odabran — poziv nije poslan")
        assertTrue(phone.has("Bruno Babić"))
        // The start-conversation button must be enabled, so the screen must not show it as
        // disabled.
        assertFalse(phone.screen().contains("[Započni razgovor] (disabled)"))
    }

    @Test
    fun rateLimitedDiscoveryTellsTheUserToWait() {
        val number = "+385915000110"
        AddressBook.add("Ana Anić", "0915002001")
        openContacts(number)
        grant()
        // The account's other phone has used up this minute's lookups.
        val other = Peer(number).signIn()
        // The same account's other session uses up Contacts.LIMIT lookups, so the stub refuses the
        // app's next lookup.
        repeat(Contacts.LIMIT) { other.request("POST", "/contacts/resolve", JSONObject().put("phone_e164", "+385915002001").put("consent", true)) }
        // Taps the consent button directly, because consent() would wait for a mark that never
        // appears here.
        phone.tap("Dopusti čitanje kontakata i pošalji odabrani broj radi provjere.")
        phone.await("Previše provjera. Pokušajte malo kasnije.")
        assertTrue(phone.has("Trenutačno nije moguće provjeriti") && !shows("Pozovi u HX Talk"))
    }
}
