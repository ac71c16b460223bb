package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One conversation line: the author's label, the text and, when known, its delivery status. */
@Composable
internal fun ConversationLineItem(line: ConversationLine) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(line.author, style = MaterialTheme.typography.labelLarge)
        Text(line.text, style = MaterialTheme.typography.bodyLarge)
        line.status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
