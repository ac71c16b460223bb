/*
 * Shows a sign-out button, outlined or text style, that opens a confirmation dialog instead of
 * signing out right away; onSignOut runs only from the dialog's confirm button. The open-dialog
 * flag is saveable state, so an open dialog survives activity recreation.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Sign-out button that asks for confirmation in a dialog before invoking [onSignOut].
 */
@Composable
internal fun SignOutConfirmationButton(
    enabled: Boolean,
    onSignOut: () -> Unit,
    outlined: Boolean = false,
) {
    // True while the dialog is showing; rememberSaveable keeps it across recreation.
    var confirmation by rememberSaveable { mutableStateOf(false) }
    // Ignores taps while disabled, so a disabled button never opens the dialog.
    val request = { if (enabled) confirmation = true }

    if (outlined) {
        OutlinedButton(onClick = request, enabled = enabled, modifier = Modifier.testTag("signout-request")) { Text("로그아웃") }
    } else {
        TextButton(onClick = request, enabled = enabled, modifier = Modifier.testTag("signout-request")) { Text("로그아웃") }
    }

    // Tapping outside the dialog and pressing cancel both only reset the flag and never call
    // onSignOut.
    if (confirmation) {
        // The confirm handler rechecks the flag and enabled, then clears the flag before calling
        // onSignOut, so disabling while the dialog is open blocks sign-out.
        AlertDialog(
            onDismissRequest = { confirmation = false },
            title = { Text("로그아웃") },
            text = { Text("현재 기기에서만 로그아웃합니다.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!confirmation || !enabled) return@TextButton
                        confirmation = false
                        onSignOut()
                    },
                    enabled = enabled,
                    modifier = Modifier.testTag("signout-confirm"),
                ) { Text("로그아웃") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmation = false },
                    modifier = Modifier.testTag("signout-cancel"),
                ) { Text("취소") }
            },
            modifier = Modifier.testTag("signout-dialog"),
        )
    }
}
