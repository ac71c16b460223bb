/*
 * Tests DemoController directly, without UI, by reading its state flow after each call. The
 * controller's timed invitation steps run on a TestScope, so virtual time moves only when after()
 * advances it and then runs what became due. Preferences live in memory, so saving a profile stays
 * inside the test. JUnit builds a new instance for each test, so every test gets a fresh
 * controller and clock.
 */
package com.cynovex.hxtalk.demo

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The demo's rules: invitation timing, the three slots, messages, the audio toggles. */
@OptIn(ExperimentalCoroutinesApi::class)
class DemoRulesTest {
    /**
     * In-memory PreferencesRepository: read returns the last value saved, starting from a profile
     * with only a name set.
     */
    private class MemoryPreferences(var value: UserPreferences = UserPreferences(name = "Ema")) : PreferencesRepository {
        override fun read() = value
        override fun save(value: UserPreferences) { this.value = value }
    }

    private val scope = TestScope()
    private val demo = DemoController(MemoryPreferences(), scope)
    /**
     * Reads the current state on each access, so every assertion sees the effect of the calls made
     * before it.
     */
    private val s get() = demo.state.value
    private fun contact(id: String) = s.contacts.first { it.id == id }
    private fun status(slot: Int) = s.slots[slot]?.status

    /**
     * advanceTimeBy runs tasks due strictly before the new time, and runCurrent then runs those
     * due exactly at it. That is why after(1) at the 800 ms mark changes the status.
     */
    private fun after(millis: Long) {
        scope.advanceTimeBy(millis)
        scope.runCurrent()
    }

    @Test
    fun invitationsGoThroughTheirStatesOnTime() {
        demo.selectContact(0, contact("ana"))
        demo.selectContact(1, contact("maja"))
        demo.selectContact(2, contact("petar"))
        assertEquals(InviteStatus.CALLING, status(0))
        // The calling step lasts 800 ms: still calling at 799, waiting at 800.
        after(799)
        assertEquals(InviteStatus.CALLING, status(0))
        after(1)
        assertEquals(InviteStatus.WAITING, status(0))
        assertFalse(s.canStart)
        // Waiting lasts another 1500 ms, so the outcomes land at 2300 ms. These three contacts end
        // ready, declined and unavailable, and the one ready slot enables start.
        after(1_499)
        assertEquals(InviteStatus.WAITING, status(0))
        after(1)
        assertEquals(listOf(InviteStatus.READY, InviteStatus.DECLINED, InviteStatus.UNAVAILABLE), s.slots.map { it?.status })
        assertTrue(s.canStart)
        // A new pick for a slot restarts it; the old invitation no longer writes it.
        demo.selectContact(0, contact("luka"))
        // 900 ms after the new pick is past the 800 ms calling step. The slot reads waiting with
        // the new contact, not the earlier contact's ready result.
        after(900)
        assertEquals(InvitedContact(contact("luka"), InviteStatus.WAITING), s.slots[0])
    }

    @Test
    fun slotRules() {
        demo.openSlot(1)
        assertEquals(DemoPage.PICK_CONTACT, s.page)
        assertEquals(1, s.pickerSlot)
        demo.selectContact(1, contact("ana"))
        // Choosing a contact for a slot leaves the picker and returns to the conversation page.
        assertEquals(DemoPage.CONVERSATION, s.page)
        // One contact takes one slot only.
        demo.selectContact(0, contact("ana"))
        // That contact already holds slot 1, so choosing it for slot 0 leaves slot 0 empty.
        assertNull(s.slots[0])
        // Opening a filled slot marks it as the one being edited.
        demo.openSlot(1)
        assertEquals(1, s.editingSlot)
        // Invitations from the contacts page take the first free slots; a fourth finds none.
        listOf("marko", "ivana").forEach { demo.inviteFromContacts(contact(it)) }
        // Slots 0 and 2 were free, so the two contacts fill them in that order around the existing
        // one.
        assertEquals(listOf("marko", "ana", "ivana"), s.slots.map { it?.contact?.id })
        demo.inviteFromContacts(contact("luka"))
        assertEquals("Sva tri mjesta su popunjena. Uklonite ili zamijenite sudionika.", s.notice)
        // Removing frees the slot at once and for good.
        demo.removeContact(1)
        // 3000 ms is past every invitation outcome, which shows that no pending timer refills the
        // removed slot; the edit mark is cleared as well.
        after(3_000)
        assertNull(s.slots[1])
        assertNull(s.editingSlot)
        // Slot indexes 3 and -1 are outside the three slots, so the pick changes nothing and two
        // slots stay filled.
        demo.openSlot(3)
        demo.selectContact(-1, contact("luka"))
        assertEquals(2, s.slots.count { it != null })
        // Only a READY slot starts the conversation, and only READY contacts join it.
        demo.selectContact(1, contact("petar"))
        demo.startConversation()
        assertEquals(DemoPage.ACTIVE, s.page)
        assertEquals(listOf("marko", "ivana"), s.activeContacts.map { it.id })
    }

    @Test
    fun messagesAreTrimmedCappedAndNeverBlank() {
        demo.sendMessage("prije razgovora")
        assertTrue(s.messages.isEmpty())
        demo.acceptIncoming()
        // Accepting the call may already add messages, so the later counts are measured from this
        // size.
        val before = s.messages.size
        demo.sendMessage("   ")
        assertEquals(before, s.messages.size)
        demo.sendMessage("  bok ")
        // The text is trimmed, authored under the profile name and marked as own; the id is
        // whatever the controller assigned.
        assertEquals(DemoMessage(s.messages.last().id, "Ema", "bok", own = true), s.messages.last())
        // 2001 characters are cut to 2000. The blank send added nothing, so there are two new
        // messages in all.
        demo.sendMessage("x".repeat(2_001))
        assertEquals(2_000, s.messages.last().text.length)
        assertEquals(before + 2, s.messages.size)
    }

    @Test
    fun audioTogglesFollowTextOnly() {
        demo.acceptIncoming()
        // A call that has just been accepted starts with voice on, and both microphone and sound
        // on.
        assertEquals(Triple(false, true, true), Triple(s.textOnly, s.microphone, s.sound))
        demo.toggleMicrophone()
        demo.toggleSound()
        assertEquals(Triple(false, false, false), Triple(s.textOnly, s.microphone, s.sound))
        demo.toggleTextOnly()
        // While text only is on, toggling the microphone has no effect.
        demo.toggleMicrophone()
        assertEquals(Triple(true, false, false), Triple(s.textOnly, s.microphone, s.sound))
        // Turning text only off turns microphone and sound back on, even though both had been
        // toggled off by hand.
        demo.toggleTextOnly()
        assertEquals(Triple(false, true, true), Triple(s.textOnly, s.microphone, s.sound))
        // A user who doesn't hear starts in text only; back from the call ends it.
        demo.finishConversation()
        // With TEXT participation the next call starts in text only.
        demo.saveProfile("Ema", "🙂", ParticipationMode.TEXT)
        demo.acceptIncoming()
        assertEquals(Triple(true, false, false), Triple(s.textOnly, s.microphone, s.sound))
        // Back from the active call ends it: the conversation page returns with no active
        // contacts.
        demo.back()
        assertEquals(DemoPage.CONVERSATION, s.page)
        assertTrue(s.activeContacts.isEmpty())
    }
}
