package com.cynovex.hxtalk.history

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Vidljiva povratna informacija povijesti. Prazan uspješan rezultat prikazuje se drugačije od
 * čitanja koje još traje ili nije uspjelo; kad prikaz nije dostupan, podaci ostaju spremljeni.
 */
@Composable
fun HistoryLoadFeedback(
    phase: HistoryLoadPhase,
    section: String,
    rows: Int,
    pending: Int,
) {
    // Branch order matters: an unavailable read shows the error even when rows or pending items
    // exist. When no branch matches, nothing is rendered.
    when {
        phase == HistoryLoadPhase.UNAVAILABLE ->
            Text(
                "Povijest trenutačno nije dostupna. Podaci nisu izbrisani.",
                modifier = Modifier.testTag("history-load-error"),
                color = MaterialTheme.colorScheme.error,
            )

        // The loading text appears only before anything is listed. Once rows or pending items
        // exist, loading shows nothing.
        phase == HistoryLoadPhase.LOADING && rows == 0 && pending == 0 ->
            Text("Učitavanje…", modifier = Modifier.testTag("history-loading"))

        historyIsEmpty(phase, rows, pending) ->
            Text(
                if (section == "calls") "Nema zabilježenih poziva." else "Nema spremljenih razgovora.",
                modifier = Modifier.testTag("history-empty"),
            )
    }
}
