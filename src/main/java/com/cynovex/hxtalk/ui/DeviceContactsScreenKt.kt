package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.contacts.DeviceContactsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private fun getIsTyping(isTyping: State<Boolean>): Boolean = isTyping.value

private fun getChoosingId(choosingId: MutableState<String?>): String? = choosingId.value

internal fun setChoosingId(choosingId: MutableState<String?>, value: String?) {
    choosingId.value = value
}

private fun getChoosingMessage(choosingMessage: MutableState<Boolean>): Boolean = choosingMessage.value

internal fun setChoosingMessage(choosingMessage: MutableState<Boolean>, value: Boolean) {
    choosingMessage.value = value
}

private fun getCheckingId(checkingId: MutableState<String?>): String? = checkingId.value

internal fun setCheckingId(checkingId: MutableState<String?>, value: String?) {
    checkingId.value = value
}

private fun getInvitingId(invitingId: MutableState<String?>): String? = invitingId.value

internal fun setInvitingId(invitingId: MutableState<String?>, value: String?) {
    invitingId.value = value
}

/** Toggles a contact's selection. A new selection first resolves the
 *  contact's message target and reports a successful add via [onSelected]. */
internal fun selectContact(
    controller: DeviceContactsController,
    actionScope: CoroutineScope,
    onSelected: () -> Unit,
    contactId: String,
    numberKey: String? = null,
) {
    val state = controller.state.value
    // Matching is by contact id alone, so a contact selected under another number still counts as
    // selected and is removed here.
    val alreadySelected = state.selected.any { sel ->
        sel.contactId == contactId
    }
    // Deselecting needs no resolution; selecting needs a number and a
    // resolvable message target.
    if (alreadySelected) {
        controller.toggleSelection(contactId, numberKey)
    } else if (numberKey != null) {
        // An unselected contact with no number key is ignored; selection needs a number.
        actionScope.launch {
            // A null target abandons the selection, leaving the contact unselected and onSelected
            // uncalled.
            controller.resolveMessageTarget(contactId, numberKey) ?: return@launch
            // The size is read after resolution, so selection changes made while suspended are not
            // misjudged as this toggle's effect.
            val before = controller.state.value.selected.size
            controller.toggleSelection(contactId, numberKey)
            // Only report a real selection; the toggle may have removed
            // the contact instead of adding it.
            if (controller.state.value.selected.size > before) {
                onSelected()
            }
        }
    }
}

/** Resolves a contact's message target and passes it to [onMessage]. */
internal fun messageContact(
    actionScope: CoroutineScope,
    controller: DeviceContactsController,
    onMessage: ((ContactMessageTarget) -> Unit)?,
    contactId: String,
    numberKey: String?,
) {
    actionScope.launch {
        // Unlike selection, a null number key is still passed on for resolution.
        val target = controller.resolveMessageTarget(contactId, numberKey)
        if (target != null) {
            // With no onMessage handler, the resolved target is discarded.
            onMessage?.invoke(target)
        }
    }
}

private fun getActiveLetter(activeLetter: MutableState<String?>): String? = activeLetter.value

private fun setActiveLetter(activeLetter: MutableState<String?>, value: String?) {
    activeLetter.value = value
}

// Cancels the jump channel when the effect leaves the composition.
internal fun jumpsDisposableEffect(
    jumps: Channel<String>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return scope.onDispose {
        // After cancellation, later sends on the channel fail instead of queueing jumps.
        jumps.cancel()
    }
}
