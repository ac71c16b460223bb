/*
 * Draws a compact card with the caller's name, a fixed label and three buttons, each passing its
 * tap to its own callback.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun IncomingCompactBanner(name: String, available: Boolean, onAccept: () -> Unit, onReject: () -> Unit, onReply: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The name is kept to one line and ends in an ellipsis, so long names keep the card's
            // height fixed.
            Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Dolazni HX Talk poziv", style = MaterialTheme.typography.bodySmall)
            // FlowRow moves buttons onto a new line when the card is too narrow for all three.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // All three buttons depend on the same available flag, so none can be tapped while
                // it is false.
                TextButton(onAccept, enabled = available) { Text("Odgovori") }
                TextButton(onReject, enabled = available) { Text("Odbij") }
                TextButton(onReply, enabled = available) { Text("Poruka") }
            }
        }
    }
}
