/*
 * Runs an in-memory demo of a group conversation and publishes each change as an immutable
 * DemoState through a StateFlow. Navigation keeps a private back stack beside the state, and slot
 * invitations run as coroutine jobs on the supplied scope, keyed by slot index. Each job moves its
 * slot through timed statuses and can be cancelled when the slot is replaced, removed or reset.
 * Starting a conversation takes the READY slots, seeds three messages and moves to ACTIVE;
 * finishing it clears the slots and media flags.
 */
package com.cynovex.hxtalk.demo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DemoController(
    private val store: PreferencesRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Preferences come from the store and contacts are read once from DemoContactSource;
     * resetDemoSession reuses these contacts.
     */
    private val mutableState =
        MutableStateFlow(
            DemoState(
                preferences = store.read(),
                contacts = DemoContactSource().contacts(),
            ),
        )
    val state: StateFlow<DemoState> = mutableState.asStateFlow()

    /**
     * Holds at most one pending job per slot index, so replacing a job first cancels the old one
     * and a stale job cannot overwrite the slot.
     */
    private val invitations = LinkedHashMap<Int, Job>()
    private val backStack = ArrayDeque<DemoPage>()
    /**
     * Never reset, so message ids stay unique for the controller's lifetime, even across sessions.
     */
    private var nextMessage = 1L

    fun refreshPreferences() {
        mutableState.update { it.copy(preferences = store.read()) }
    }

    fun resetDemoSession() {
        invitations.values.forEach(Job::cancel)
        invitations.clear()
        backStack.clear()
        mutableState.value =
            DemoState(
                preferences = store.read(),
                contacts = state.value.contacts,
            )
    }

    fun navigate(page: DemoPage) {
        // Top-level pages start a fresh history; any other page pushes the current page, unless it
        // is already showing.
        if (page in listOf(DemoPage.CONVERSATION, DemoPage.CONTACTS, DemoPage.SETTINGS)) {
            backStack.clear()
        } else if (page != state.value.page) {
            backStack.addLast(state.value.page)
        }
        mutableState.update { it.copy(page = page, editingSlot = null, notice = null) }
    }

    fun back() {
        // Leaving an active conversation ends it instead of popping history.
        if (state.value.page == DemoPage.ACTIVE) {
            finishConversation()
            return
        }
        // With an empty stack, back falls to CONVERSATION.
        val target = backStack.removeLastOrNull() ?: DemoPage.CONVERSATION
        mutableState.update { it.copy(page = target, editingSlot = null, notice = null) }
    }

    fun saveProfile(name: String, avatar: String, mode: ParticipationMode) {
        updatePreferences { preferences ->
            preferences.copy(
                name = name.trim().take(60).ifBlank { "Moje ime" },
                avatar = avatar,
                mode = mode,
            )
        }
    }

    fun updatePreferences(change: (UserPreferences) -> UserPreferences) {
        // The change is applied to the published preferences, saved, and only then published.
        val next = change(state.value.preferences)
        store.save(next)
        mutableState.update { it.copy(preferences = next) }
    }

    fun openSlot(index: Int) {
        if (index !in 0..2) return
        // An empty slot opens the picker, while a filled slot opens its editor.
        if (state.value.slots[index] == null) pickContact(index) else mutableState.update { it.copy(editingSlot = index) }
    }

    fun dismissSlot() {
        mutableState.update { it.copy(editingSlot = null) }
    }

    fun pickContact(index: Int) {
        if (index !in 0..2) return
        // Repeated picks while already on the picker do not push it again.
        if (state.value.page != DemoPage.PICK_CONTACT) backStack.addLast(state.value.page)
        mutableState.update { it.copy(page = DemoPage.PICK_CONTACT, editingSlot = null, pickerSlot = index) }
    }

    fun inviteFromContacts(contact: TalkContact) {
        // For slots [A, null, null] this yields 1.
        val targetIndex = state.value.slots.indexOfFirst { it == null }
        if (targetIndex < 0) {
            mutableState.update { it.copy(notice = "Sva tri mjesta su popunjena. Uklonite ili zamijenite sudionika.") }
            return
        }
        selectContact(targetIndex, contact)
    }

    fun selectContact(index: Int, contact: TalkContact) {
        if (index !in 0..2) return
        // Skips the target slot itself, so choosing the same contact for its own slot restarts its
        // invitation.
        val duplicate = state.value.slots.withIndex().any { it.index != index && it.value?.contact?.id == contact.id }
        if (duplicate) return
        invitations.remove(index)?.cancel()
        setSlot(index, InvitedContact(contact, InviteStatus.CALLING))
        backStack.clear()
        mutableState.update { it.copy(page = DemoPage.CONVERSATION, editingSlot = null, pickerSlot = null, notice = null) }

        // Timeline: CALLING at once, WAITING after 800 ms, and the demoReply outcome after another
        // 1,500 ms (2.3 s in total).
        invitations[index] =
            scope.launch {
                delay(800L)
                setSlot(index, InvitedContact(contact, InviteStatus.WAITING))
                delay(1_500L)
                val result =
                    when (contact.demoReply) {
                    DemoReply.ACCEPT -> InviteStatus.READY
                    DemoReply.DECLINE -> InviteStatus.DECLINED
                    DemoReply.UNAVAILABLE -> InviteStatus.UNAVAILABLE
                }
                setSlot(index, InvitedContact(contact, result))
            }
    }

    private fun setSlot(index: Int, value: InvitedContact?) {
        mutableState.update { current ->
            current.copy(slots = current.slots.mapIndexed { slotIndex, slot -> if (slotIndex == index) value else slot })
        }
    }

    fun removeContact(index: Int) {
        if (index !in 0..2) return
        invitations.remove(index)?.cancel()
        setSlot(index, null)
        // Also closes the slot editor.
        dismissSlot()
    }

    fun startConversation() {
        if (!state.value.canStart) return
        val participants =
            state.value.slots.mapNotNull { slot ->
                if (slot?.status == InviteStatus.READY) slot.contact else null
            }
        beginConversation(participants)
    }

    fun acceptIncoming() {
        beginConversation(listOf(state.value.contacts.first()))
    }

    fun declineIncoming() {
        backStack.clear()
        mutableState.update {
            it.copy(page = DemoPage.CONVERSATION, notice = "Demo poziv je odbijen.")
        }
    }

    private fun beginConversation(participants: List<TalkContact>) {
        backStack.clear()
        invitations.values.forEach(Job::cancel)
        invitations.clear()
        val messages =
            listOf(
                DemoMessage(nextMessage++, participants.first().name, "Bok! Drago mi je da možemo razgovarati."),
                DemoMessage(nextMessage++, state.value.preferences.name, "Bok! Vidim tvoju poruku.", own = true),
                DemoMessage(nextMessage++, participants.last().name, "Ovo je primjer prikaza razgovora. Kako si danas?"),
            )
        mutableState.update { current ->
            DemoAudio.begin(current).copy(
                page = DemoPage.ACTIVE,
                activeContacts = participants.take(3),
                messages = messages,
                notice = null,
            )
        }
    }

    fun sendMessage(text: String) {
        // An empty body returns before the page check; text is capped at 2,000 characters.
        val body = text.trim().take(2_000).ifEmpty { return }
        if (state.value.page != DemoPage.ACTIVE) return
        mutableState.update {
            it.copy(
                messages =
                    it.messages +
                        DemoMessage(nextMessage++, it.preferences.name, body, own = true),
            )
        }
    }

    fun toggleTextOnly() {
        mutableState.update(DemoAudio::toggleTextOnly)
    }

    fun toggleMicrophone() {
        mutableState.update {
            // In text-only mode the microphone and sound flags stay fixed.
            if (it.textOnly) it else it.copy(microphone = !it.microphone)
        }
    }

    fun toggleSound() {
        mutableState.update {
            if (it.textOnly) it else it.copy(sound = !it.sound)
        }
    }

    fun finishConversation() {
        backStack.clear()
        invitations.values.forEach(Job::cancel)
        invitations.clear()
        mutableState.update {
            // Messages and preferences are kept; slots return to three empty entries.
            it.copy(
                page = DemoPage.CONVERSATION,
                slots = List(3) { null },
                activeContacts = emptyList(),
                textOnly = false,
                microphone = false,
                sound = false,
                notice = "Demo razgovor je završen.",
            )
        }
    }
}
