/*
 * Renders the lobby credits button and the dialog it opens. LobbyCreditsButton labels itself with
 * a formatted balance when one is given, otherwise with the plain credits title. LobbyCredits
 * passes no balance and keeps a saved open flag that shows an alert saying credits are not active.
 * creditBalanceLabel turns the amount into the locale-aware text placed inside the balance string.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.ui.theme.talkOrange
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

@Composable
fun LobbyCreditsButton(
    balance: BigDecimal? = null,
    onClick: () -> Unit,
) {
    // Only the first configured locale is used, so the digit grouping follows the user's top
    // language preference.
    val locale = LocalConfiguration.current.locales[0]
    // With a null balance the label is just the title; with 1234.5 under Locale.US the balance
    // string receives "1,234.50".
    val label = balance?.let { stringResource(R.string.credits_balance, creditBalanceLabel(it, locale)) }
        ?: stringResource(R.string.credits_title)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The button spans half the row's width and is at least 48dp tall, centred by the
        // surrounding Box.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(0.5f).heightIn(min = 48.dp).testTag("lobby-credits"),
            border = BorderStroke(1.dp, talkOrange),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = talkOrange,
                ),
        ) {
            // The label is kept to one unwrapped line, with an ellipsis when a long balance
            // overflows the half-width button.
            Text(
                text = label,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun LobbyCredits() {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    // No balance is passed here, so this button always shows the title.
    LobbyCreditsButton(onClick = { open = true })
    if (open) {
        // Both dismissing and pressing close clear the same flag, which removes the dialog.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.credits_close)) } },
            title = { Text(stringResource(R.string.credits_title)) },
            text = { Text(stringResource(R.string.credits_not_active)) },
        )
    }
}

/** Формат баланса — `NumberFormat.getNumberInstance(locale)`, ровно 2 знака, `HALF_UP`. */
internal fun creditBalanceLabel(
    balance: BigDecimal,
    locale: Locale,
): String =
    NumberFormat
        .getNumberInstance(locale)
        .apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
            // Under Locale.US, 2.345 gives "2.35", 2.344 gives "2.34", and 7 gives "7.00".
            roundingMode = RoundingMode.HALF_UP
        }.format(balance)
