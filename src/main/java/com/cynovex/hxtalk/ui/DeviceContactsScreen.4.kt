package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.contacts.ContactDiscoveryConsent
import com.cynovex.hxtalk.contacts.DeviceContact
import com.cynovex.hxtalk.contacts.DeviceContactsController

/**
 * Null means no contact is selected for this step.
 */
internal fun clearChoosingId(choosingId: MutableState<String?>) {
    choosingId.value = null
}

internal fun clearCheckingId(checkingId: MutableState<String?>) {
    checkingId.value = null
}

internal fun clearInvitingId(invitingId: MutableState<String?>) {
    invitingId.value = null
}

@Composable
private fun LetterText(letter: String) {
    Text(
        text = letter,
        modifier = Modifier.padding(24.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.displayMedium,
    )
}

@Composable
private fun CheckingNumbersContent(
    controller: DeviceContactsController,
    checking: DeviceContact,
    checkingId: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each button carries a single number, so a tap sends exactly one number of this contact.
        Text("Odaberite jedan broj koji dopuštate poslati HX Talk serveru radi provjere. Ime i ostali kontakti ostaju na telefonu.")
        checking.numbers.forEach { number ->
            TextButton(onClick = { clearCheckingId(checkingId)
                    controller.checkSelectedNumber(
                        checking.id,
                        number.key,
                        ContactDiscoveryConsent(true),
                    )
                }) { Text(number.display) } }
    }
}

@Composable
private fun CancelCheckingButton(checkingId: MutableState<String?>) {
    // Cancelling only clears the selection; no number is sent.
    TextButton(onClick = { clearCheckingId(checkingId) }) { Text("Odustani") }
}

@Composable
private fun ConsentButton(controller: DeviceContactsController) {
    TextButton(onClick = { controller.consent(true) }) {
        Text("Dopusti čitanje kontakata i pošalji odabrani broj radi provjere.")
    }
}

@Composable
private fun ConsentReferenceButton(controller: DeviceContactsController) {
    // Declining goes through dismissConsent, not consent(false).
    TextButton(
        onClick = controller::dismissConsent
    ) { Text("Ne sada") }
}

@Composable
private fun ChoosingName(choosing: DeviceContact) { Text(choosing.name) }
