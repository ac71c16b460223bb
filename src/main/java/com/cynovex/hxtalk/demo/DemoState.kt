/*
 * Holds the demo screen's immutable state with a derived start flag.
 */
package com.cynovex.hxtalk.demo

/**
 * There are three empty invite slots by default. canStart is true once any slot is READY; empty
 * slots and all other statuses leave it false.
 */
data class DemoState(
    val page: DemoPage = DemoPage.CONVERSATION, val preferences: UserPreferences = UserPreferences(),
    val contacts: List<TalkContact> = emptyList(), val slots: List<InvitedContact?> = List(3) { null },
    val editingSlot: Int? = null, val pickerSlot: Int? = null, val activeContacts: List<TalkContact> = emptyList(),
    val messages: List<DemoMessage> = emptyList(), val textOnly: Boolean = false,
    val microphone: Boolean = false, val sound: Boolean = false, val notice: String? = null
) { val canStart: Boolean get() = slots.any { it?.status == InviteStatus.READY } }
