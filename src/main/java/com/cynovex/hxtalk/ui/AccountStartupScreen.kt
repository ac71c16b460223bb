/*
 * Decides when the account startup screen is shown and draws it: a centered brand that fades in,
 * plus an error message and retry button when a problem is passed. showsAccountStartup gates the
 * screen on the configured flag and the account step. The screen keeps only a local entered flag.
 * The problem text, retry enablement and the retry action all come from the caller.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.account.AccountState
import com.cynovex.hxtalk.account.AccountStep

/**
 * Both conditions must hold, so a RESTORE step with configured false returns false.
 */
fun showsAccountStartup(state: AccountState, configured: Boolean): Boolean =
    configured && state.step == AccountStep.RESTORE

@Composable
fun AccountStartupScreen(problem: String?, retryEnabled: Boolean, onRetry: () -> Unit) {
    var entered by remember { mutableStateOf(false) }
    // On first composition entered is false, so alpha starts at 0.7 and then animates to 1 over
    // 450 ms.
    val alpha by animateFloatAsState(if (entered) 1f else 0.7f, tween(450), label = "startup-brand-fade")
    // The Unit key runs this effect once per entry into composition, so recompositions do not
    // restart the fade.
    LaunchedEffect(Unit) { entered = true }

    Box(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(24.dp)
            .testTag("account-startup")
            .semantics {
                // The loading description is set only while there is no problem; with a problem,
                // no state description is set.
                if (problem == null) stateDescription = "Učitavanje aplikacije"
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.testTag("startup-brand").graphicsLayer { this.alpha = alpha },
                contentAlignment = Alignment.TopStart,
            ) {
                Brand()
            }
            // A null problem shows only the brand. When retryEnabled is false, the button stays
            // visible but disabled.
            if (problem != null) {
                Text(problem, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                OutlinedButton(onClick = onRetry, enabled = retryEnabled, modifier = Modifier.testTag("startup-retry")) { Text("Pokušaj ponovno") }
            }
        }
    }
}
