/*
 * Drives the demo screens end to end in a Robolectric-hosted app, with Phone wrapping the Compose
 * rule to launch, tap, type, wait for text and read the screen as text lines. Each test starts
 * from a saved, completed demo profile and a launched app, so every case begins in the lobby. The
 * helpers invite a contact into a free slot and open a conversation. Assertions read labels,
 * bracketed button states such as "(disabled)" or "(on)", and the number of free slots from the
 * rendered screen text.
 */
package com.cynovex.hxtalk.demo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The demo app, as a registered user does it in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DemoJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 0) val phone = Phone(compose)

    /** A user whose demo profile is saved and signed in on this phone. */
    @Before
    fun signedIn() {
        // The profile must be saved before launch so that launch finds a completed profile and
        // opens the lobby, as lobbyShowsOwnCardAndThreeSlots expects; signOutReturnsToWelcome
        // shows that the welcome screen appears otherwise.
        PreferencesStore(phone.app).save(UserPreferences(name = "Lea", phoneE164 = "+385911140001", demoProfileCompleted = true))
        phone.launch()
    }

    /**
     * Counts screen lines containing ". Dodaj", one per numbered empty slot. With nothing invited
     * the lobby gives 3. Each invited contact lowers the count by one whatever its status, so one
     * ready contact and one declined contact leave 1.
     */
    private fun freeSlots() = phone.screen().lines().count { it.contains(". Dodaj") }

    /**
     * Blocks until the slot shows the expected status text, so the next step sees the settled
     * result and not the calling or waiting step that comes before it.
     */
    private fun invite(name: String, until: String) {
        phone.tap("Dodaj")
        phone.tap(name)
        phone.await(until)
    }

    /**
     * Needs a contact that ends ready, because the start button stays disabled until then. Returns
     * only once the conversation page shows the demo greeting.
     */
    private fun conversation() {
        invite("Ana Horvat", "Spreman")
        phone.tap("Započni razgovor")
        phone.await("Demo razgovor").await("Bok! Drago mi je da možemo razgovarati.")
    }

    @Test
    fun lobbyShowsOwnCardAndThreeSlots() {
        phone.await("1. MOJ PROFIL").await("Lea")
        assertEquals(3, freeSlots())
        assertTrue(phone.screen().contains("[Započni razgovor] (disabled)"))
    }

    @Test
    fun pickedContactsAreInvitedUntilReadyOrDeclined() {
        phone.tap("Dodaj")
        // All three contacts must be listed in the picker before one is chosen.
        listOf("Ana Horvat", "Marko Kovač", "Luka Jurić").forEach { phone.await(it) }
        phone.tap("Ana Horvat")
        // The waiting text is awaited before the ready one, so the slot is seen passing through
        // that step.
        phone.await("Čekamo odgovor...").await("Spreman")
        // A declined contact still keeps its slot.
        invite("Maja Novak", "Odbio")
        assertEquals(1, freeSlots())
    }

    @Test
    fun conversationStartsWithAReadySlotAndTakesMessages() {
        conversation()
        assertTrue(phone.screen().contains("[Pošalji] (disabled)"))
        phone.type("Poruka", "Vidimo se sutra")
        phone.tap("Pošalji")
        // After sending, the field empties and the counter drops back to 0 of the 2000 limit.
        phone.await("Vidimo se sutra").await("0/2000")
        // Typing 2001 characters stops at the cap, which the counter shows as 2000/2000.
        phone.type("Poruka", "x".repeat(2_001))
        phone.await("2000/2000")
    }

    @Test
    fun togglesChangeWhatIsShown() {
        conversation()
        phone.tap("Mikrofon uključen")
        phone.await("Mikrofon isključen")
        phone.tap("Zvučnik uključen")
        phone.await("Zvučnik isključen")
        phone.tap("Samo tekst")
        // Text only switches the microphone off and disables its toggle; turning text only off
        // again brings the microphone back on.
        assertTrue(phone.screen().contains("[Samo tekst] (on)"))
        assertTrue(phone.screen().contains("[Mikrofon isključen] (off, disabled)"))
        phone.tap("Samo tekst")
        assertTrue(phone.screen().contains("[Mikrofon uključen] (on)"))
    }

    @Test
    fun finishingReturnsToTheLobby() {
        conversation()
        phone.tap("Završi razgovor")
        phone.await("Demo razgovor je završen.").await("Novi razgovor")
        // Finishing clears the invited slots, so all three are free again.
        assertEquals(3, freeSlots())
    }

    @Test
    fun removingAContactFreesItsSlot() {
        invite("Ana Horvat", "Spreman")
        phone.tap("Ana Horvat")
        phone.tap("Ukloni")
        // Removal frees the slot and drops the contact from the screen entirely.
        assertEquals(3, freeSlots())
        assertFalse(phone.has("Ana Horvat"))
    }

    @Test
    fun incomingDemoCallIsDeclinedOrAccepted() {
        // The incoming demo call can be declined and then offered again; accepting it goes
        // straight to a speaking participant and the greeting.
        phone.tap("Demo dolazni poziv")
        phone.await("Dolazni poziv").await("Ana Horvat")
        phone.tap("Odbij")
        phone.await("Demo poziv je odbijen.")
        phone.tap("Demo dolazni poziv")
        phone.tap("Prihvati")
        phone.await("Ana Horvat • Govori").await("Bok! Drago mi je da možemo razgovarati.")
    }

    @Test
    fun profileAndSettingsPagesOpenSaveAndGoBack() {
        phone.tap("Postavke")
        // Each settings page is opened, checked for one line of its content and left with back.
        // The sign-out entry must then be visible again before the next page is tried.
        mapOf("Zvuk" to "Željeni izlaz zvuka", "Izgled" to "Veliki tekst", "Obavijesti" to "Obavijesti o pozivima", "Moji krediti" to "Krediti još nisu aktivni")
            .forEach { (page, shows) ->
                phone.tap(page)
                phone.await(shows)
                phone.back()
                phone.await("Odjava")
            }
        phone.tap("Moj profil")
        phone.type("Ime", "Lea Nova")
        phone.tap("Spremi profil")
        phone.await("Lea Nova").await("Odjava")
        phone.back()
        // The lobby's own card shows the newly saved name.
        phone.await("1. MOJ PROFIL").await("Lea Nova")
        phone.tap("MOJ PROFIL")
        phone.await("Spremi profil")
        phone.back()
        phone.tap("Kontakti")
        phone.await("Demo kontakti.")
        phone.back()
        phone.await("1. MOJ PROFIL")
    }

    @Test
    fun changePhoneKeepsTheProfileUnderTheNewNumber() {
        phone.tap("Postavke")
        phone.tap("Promijeni broj telefona")
        // The number is entered in national form, and the profile later shows it as +385911140099.
        phone.type("Broj telefona", "0911140099")
        phone.tap("Pošalji kod")
        phone.await("Potvrdite novi broj")
        phone.type("Kod", "123456")
        phone.tap("Potvrdi kod")
        phone.tap("Moj profil")
        phone.await("Broj telefona: +385911140099")
        // The stored demo profile must be found under the new number and still carry the original
        // name.
        assertEquals("Lea", PreferencesStore(phone.app).findDemoProfile("+385911140099")?.name)
    }

    @Test
    fun signOutReturnsToWelcome() {
        phone.tap("Postavke")
        phone.tap("Odjava")
        phone.await("Dobro došli")
        // A relaunch still lands on the welcome screen, so the sign-out outlived the running
        // activity.
        phone.launch()
        phone.await("Dobro došli")
    }
}
