/*
 * Shows a read-only dropdown for choosing a conversation language from
 * ConversationLanguages.choices, a list of (code, display name) pairs. The field displays the name
 * that matches the current code, and tapping it opens a menu listing every choice. Picking an
 * entry closes the menu and passes the new code to onChoose. Only the open or closed flag is kept
 * here; the caller owns the selected language and supplies it back through `language`.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.cynovex.hxtalk.demo.ConversationLanguages

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileLanguagePicker(
    language: String,
    onChoose: (String) -> Unit
) {
    // Starts closed, is toggled through the anchor field and is cleared by a dismiss or a pick;
    // remember keeps it across recompositions only.
    var expanded by remember { mutableStateOf(false) }
    // An unknown or empty code finds no matching pair, so the field falls back to showing
    // Hrvatski.
    val label = ConversationLanguages.choices
        .firstOrNull { it.first == language }
        ?.second ?: "Hrvatski"

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it }
    ) {
        // onValueChange does nothing because the field is read-only, and menuAnchor routes taps on
        // it to onExpandedChange.
        OutlinedTextField(
            value = label,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .testTag("profile-language-picker"),
            readOnly = true,
            label = { Text("Jezik") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            ConversationLanguages.choices.forEach { (code, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        expanded = false
                        // Only report a change when a different language was picked
                        if (code != language) onChoose(code)
                    }
                )
            }
        }
    }
}
