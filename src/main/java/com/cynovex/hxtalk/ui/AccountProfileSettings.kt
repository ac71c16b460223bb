/*
 * Builds the account profile settings screens for choosing a speech language and a text-to-speech
 * voice per user. The two account composables read the current value from the account model when
 * the user changes, keep it in local Compose state, and write each new choice back before calling
 * onChanged. ProfileVoicePicker holds no state: it renders group chips and a radio list from the
 * selected voice and reports choices upward, so the caller must feed the new selection back in.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.conversations.SenderVoice
import com.cynovex.hxtalk.conversations.SonioxVoiceChoice

@Composable
fun AccountProfileLanguage(account: AccountViewModel, user: String, onChanged: () -> Unit) {
    // Keyed on user, so the stored language is read once per user; after that, only the callback
    // keeps this state current.
    var language by remember(user) { mutableStateOf(account.profileSpeech.language(user)) }
    ProfileLanguagePicker(language) { code ->
        account.profileSpeech.chooseLanguage(user, code)
        // When soniox is null, only the profile setting is saved.
        account.soniox?.language(code)
        // Without this assignment the picker would keep showing the remembered initial language.
        language = code
        onChanged()
    }
    Text("Vaš jezik govora i pisanih odgovora. Bez prevođenja.", style = MaterialTheme.typography.bodySmall)
}

@Composable
fun AccountProfileVoice(account: AccountViewModel, user: String, onChanged: () -> Unit) {
    // Remembered per user, so one voices object serves preferredVoice, lastVoice and chooseVoice.
    val voices = remember(user) { account.voiceChoices(user) }
    var selected by remember(user) { mutableStateOf(voices.preferredVoice) }
    Text("Moj glas", fontWeight = FontWeight.Bold)
    Text("Vaše pisane poruke automatski se pretvaraju u govor. Odaberite glas koji želite koristiti.")
    ProfileVoicePicker(selected, { group -> voices.lastVoice(group) }) { voice ->
        if (selected != voice) {
            voices.chooseVoice(voice)
            selected = voice
            onChanged()
        }
    }
}

@Composable
fun ProfileVoicePicker(
    selected: SonioxVoiceChoice,
    lastVoice: (SenderVoice) -> SonioxVoiceChoice = SonioxVoiceChoice.Companion::default_,
    onSelected: (SonioxVoiceChoice) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip counts as selected when the current voice belongs to its group.
        listOf(SenderVoice.MALE to "Muški", SenderVoice.FEMALE to "Ženski").forEach { (group, label) ->
            FilterChip(
                selected = selected.group == group,
                // Switching group picks the last voice used in that group
                onClick = { if (selected.group != group) onSelected(lastVoice(group)) },
                label = { Text(label) },
            )
        }
    }
    // Only voices in the selected group are listed, so choosing a chip's voice re-filters this
    // list on the next recomposition.
    SonioxVoiceChoice.entries.filter { it.group == selected.group }.forEach { choice ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("profile-voice-${choice.id}")
                .selectable(choice == selected, role = Role.RadioButton) { onSelected(choice) }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty string still takes the 24dp width, which keeps the labels aligned.
            Text(if (choice == selected) "✓" else "", Modifier.width(24.dp))
            Text(choice.label, Modifier.weight(1f))
        }
    }
}
