/*
 * Shows a full-window modal credits panel built from one TestCreditState snapshot and turns taps
 * into calls to the caller's callbacks. The main Dialog shows either a status message when there
 * is no balance or the full breakdown, the package cards, the half-credit button and the detail
 * buttons, followed by a footer with a refresh-or-retry button and a close button. Two local
 * states, confirmingTopup and detailPage, open follow-up AlertDialogs that are composed after the
 * main Dialog. Credits are never changed here: the composable only calls onTopup with a confirmed
 * amount, onRefresh or onDismiss.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.cynovex.hxtalk.account.TestCreditState
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Dialog showing the test credit balance, top-up packages and usage details. */
@Composable
fun CreditsOverviewDialog(
    state: TestCreditState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onTopup: (BigDecimal) -> Unit,
) {
    // Holds the amount waiting for confirmation, and null means no confirmation dialog is shown.
    // Both the package cards and the half-credit button only write this value, so a tap on either
    // never calls onTopup directly; only the confirm button in the AlertDialog below does.
    var confirmingTopup by remember { mutableStateOf<BigDecimal?>(null) }
    // Selects which detail AlertDialog is open, and null hides it; only the usage and gift buttons
    // set it.
    var detailPage by remember { mutableStateOf<CreditDetail?>(null) }
    // Read once per composition and passed to every creditBalanceLabel call, so all amounts on the
    // panel and in both follow-up dialogs use the same locale.
    val locale = Locale.getDefault()
    // Copied into a local val so the null check below smart-casts it for the whole layout, and so
    // the detail dialog's usage sums read this same snapshot.
    val balance = state.balance
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        AcceptedCallDialogWindow()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // maxHeight is the window height less the 12 dp padding on each side. For example, an
            // 800 dp window gives 776 dp, which is below 780 and uses the condensed layout: 12 dp
            // instead of 18 dp padding and 3 dp instead of 7 dp between rows.
            val condensed = maxHeight < 780.dp
            val gap = if (condensed) 3.dp else 7.dp
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                tonalElevation = 6.dp,
                modifier = Modifier
                    .widthIn(max = 430.dp)
                    .fillMaxWidth()
                    .testTag("credits-overview"),
            ) {
                Column(
                    modifier = Modifier.padding(if (condensed) 12.dp else 18.dp),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Moji krediti", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Text("TEST", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
                if (balance == null) {
                    // The checks run in order and busy comes first, so an account that is disabled
                    // still sees the loading text while a request is running. When neither flag is
                    // set, a generic unavailable text is shown.
                    Text(
                        if (state.busy) "Učitavanje kredita…" else if (state.disabled) "Testni krediti nisu dostupni za ovaj račun." else "Saldo trenutačno nije dostupan.",
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                } else {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("Ukupno", fontWeight = FontWeight.SemiBold)
                            Text(
                                creditBalanceLabel(balance.total, locale),
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.testTag("credits-total"),
                            )
                        }
                    }
                    // Each bucket has weight 1f, so the three share the width equally. Top
                    // alignment keeps the values level with each other when one label wraps onto
                    // its second line.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        CreditBucket("Kupljeni", balance.purchased, Modifier.weight(1f), locale)
                        CreditBucket("Dnevni besplatni", balance.daily, Modifier.weight(1f), locale)
                        CreditBucket("Nagrađeni", balance.rewarded, Modifier.weight(1f), locale)
                    }
                    // The extra line appears only for a strictly positive test balance; a zero or
                    // negative value hides it.
                    if (balance.test > BigDecimal.ZERO) {
                        Text(
                            "Testni saldo: ${creditBalanceLabel(balance.test, locale)} · uključen u ukupno",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // resetAt is taken as seconds and multiplied by 1000 because Date expects
                    // milliseconds (for example, 60 becomes 60000 ms). DateFormat uses the default
                    // locale's short date and time style, not the locale value above.
                    val reset = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(balance.resetAt * 1000))
                    Text(
                        "${creditBalanceLabel(balance.dailyGrant, locale)} dnevno · Nova dodjela: $reset",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text("Kupi kredite", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // A card is enabled only when no request is busy, no top-up is pending and
                        // the balance's topupAmounts contains this package's credits. Packages
                        // that are not offered are therefore drawn disabled rather than hidden.
                        TEST_CREDIT_PACKAGES.forEach { pack ->
                            val available = !state.busy &&
                                state.pendingTopup == null &&
                                balance.topupAmounts.contains(pack.credits)
                            OutlinedCard(
                                onClick = { confirmingTopup = BigDecimal(pack.credits) },
                                enabled = available,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("credits-pack-${pack.credits}"),
                            ) {
                                Column(
                                    Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 6.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    Text(
                                        pack.badge.ifEmpty { " " },
                                        fontSize = 11.sp,
                                        lineHeight = 13.sp,
                                        maxLines = 1,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                    Text(
                                        pack.credits.toString(),
                                        fontSize = 23.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        lineHeight = 27.sp,
                                    )
                                    Text("kredita", style = MaterialTheme.typography.labelSmall)
                                    Text(
                                        "${creditBalanceLabel(BigDecimal(pack.priceUsd), locale)} USD",
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                    // Uses the same busy and pending checks as the package cards, and additionally
                    // needs halfCreditTopup to be true and rewardedLimitReached to be false.
                    val halfEnabled = balance.halfCreditTopup &&
                        !balance.rewardedLimitReached && !state.busy && state.pendingTopup == null
                    Button(
                        onClick = { confirmingTopup = BigDecimal("0.5") },
                        enabled = halfEnabled,
                        modifier = Modifier.fillMaxWidth().testTag("credits-half-topup"),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    ) {
                        Text("Nagrađeni video · +0,50 za $0 · dnevni limit 10")
                    }
                    Text("Video nagrade: do 10 pogledanih dnevno, bez razmaka.", style = MaterialTheme.typography.labelSmall)
                    Text("Kupljeni krediti ne istječu. Bez automatskih oglasa dok ih imate.", style = MaterialTheme.typography.bodySmall)
                    Text("Krediti se obračunavaju po minuti obrade. Tekst se ne naplaćuje.", style = MaterialTheme.typography.bodySmall)
                    // The exhaustion notice is shown only while the balance reports paused; the
                    // rest of the panel stays usable.
                    if (balance.paused) {
                        CreditExhaustionNotice(
                            "Krediti su potrošeni. Dopunite za nastavak govora; tekst i slušanje ostaju dostupni.",
                            modifier = Modifier.testTag("credits-empty"),
                        )
                    }
                    HorizontalDivider()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both detail buttons only set detailPage. Neither is gated on busy state,
                        // because they open read-only dialogs.
                        OutlinedButton(
                            onClick = { detailPage = CreditDetail.USAGE },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("credits-usage"),
                        ) { Text("Potrošnja") }
                        OutlinedButton(
                            onClick = { detailPage = CreditDetail.GIFT },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("credits-gift"),
                        ) { Text("Darivanje") }
                    }
                }
                // The failed-refresh message takes priority and can appear even when balance is
                // null. The daily-limit message is shown only when the refresh did not fail and a
                // balance exists.
                if (state.unavailable) {
                    Text(
                        "Saldo se nije uspio osvježiti. Prikazano je zadnje potvrđeno stanje.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (balance != null && balance.rewardedLimitReached) {
                    Text(
                        "Dosegnuli ste dnevni limit od 10 nagrađenih videa.",
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.testTag("credits-reward-daily-limit"),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // pending changes what the left button does: while a top-up is pending, a tap
                    // sends onTopup again with that amount instead of calling onRefresh, and the
                    // label shows the amount. The button is disabled only while busy.
                    val pending = state.pendingTopup
                    TextButton(
                        onClick = { if (pending != null) onTopup(pending) else onRefresh() },
                        enabled = !state.busy,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("credits-refresh"),
                    ) {
                        Text(
                            if (state.busy) "Pričekajte…" else if (pending != null) "Provjeri dopunu +${creditBalanceLabel(pending, locale)}" else "Osvježi",
                            fontSize = 13.sp,
                        )
                    }
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("credits-close"),
                    ) { Text("Zatvori") }
                }
                }
            }
        }
    }

    // The confirmation AlertDialog is composed outside the main Dialog and appears whenever
    // confirmingTopup is non-null. The confirm button clears the state before calling onTopup, so
    // the dialog closes whatever the callback does, and it is disabled while busy. Dismissing or
    // cancelling just clears the state.
    confirmingTopup?.let { amount ->
        AlertDialog(
            onDismissRequest = { confirmingTopup = null },
            title = { Text("Dopuna kredita") },
            text = {
                AcceptedCallDialogWindow()
                Text("Dodati ${creditBalanceLabel(amount, locale)} testnih kredita? Nema kupnje, naplate ni oglasa.")
            },
            confirmButton = {
            TextButton(
                onClick = { confirmingTopup = null; onTopup(amount) },
                enabled = !state.busy,
                modifier = Modifier.testTag("credits-confirm-topup"),
                ) { Text("Dodaj krediti") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmingTopup = null },
                ) { Text("Odustani") }
            },
        )
    }

    // The detail AlertDialog's title and body both branch on the same page value. Closing it by
    // the button or by dismissal resets detailPage to null.
    detailPage?.let { page ->
        AlertDialog(
            onDismissRequest = { detailPage = null },
            title = {
                Text(
                    when (page) {
                        CreditDetail.USAGE -> "Potrošnja"
                        CreditDetail.GIFT -> "Darivanje"
                        CreditDetail.REWARD -> "Video nagrade"
                    }
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AcceptedCallDialogWindow()
                    when (page) {
                        CreditDetail.USAGE -> {
                            Text("Posljednje zabilježene obrade")
                            // For each of the kinds "stt" and "tts", usage entries of that kind
                            // are filtered and their credits summed starting from ZERO. A null
                            // balance or null usage gives ZERO. For example, entries stt 0.2, tts
                            // 0.1 and stt 0.3 give 0.5 and 0.1, and entries of any other kind are
                            // counted in neither total.
                            listOf("stt" to "Govor u tekst", "tts" to "Tekst u govor").forEach { (kind, label) ->
                                val amount = balance?.usage?.filter { it.kind == kind }?.fold(BigDecimal.ZERO) { acc, item -> acc + item.credits } ?: BigDecimal.ZERO
                                Text("$label: ${creditBalanceLabel(amount, locale)} kredita")
                            }
                            Text(
                                "Pregled obuhvaća do 40 zadnjih zapisa. Testne dopune nisu potrošnja.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Comparing with true treats a null balance or a null flag as false,
                            // so the note is shown only when the flag is explicitly set.
                            if (balance?.measurementPending == true) {
                                Text("Obračun nekih obrada još je u tijeku.")
                            }
                        }
                        CreditDetail.GIFT -> Text("Darivanje kredita još nije uključeno u testnoj verziji.")
                        CreditDetail.REWARD -> Text(
                            "Oglasi još nisu uključeni. Testna dopuna +0,50 radi bez gledanja oglasa i ne predstavlja stvarnu video nagradu.",
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { detailPage = null },
                ) { Text("U redu") }
            },
        )
    }
}

/**
 * Shows one labelled amount as a centred column. The caller supplies the weight through modifier,
 * the label may take up to two lines and the value is formatted with creditBalanceLabel in the
 * given locale.
 */
@Composable
private fun CreditBucket(label: String, value: BigDecimal, modifier: Modifier, locale: Locale) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(label, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 2, fontWeight = FontWeight.Medium)
        Text(
            creditBalanceLabel(value, locale),
            fontSize = 16.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
