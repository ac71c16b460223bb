/*
 * Shows the screen for answering an incoming call. While the call has not ended and no problem is
 * reported, it shows the shared call-preparation content, with close wired to its end action.
 * Otherwise it shows a centered, scrollable column with a status headline, any problem text, and
 * retry and close buttons. Both layouts carry the same test tag, so tests find the screen in
 * either state.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.ui.CallPreparationContent

@Composable
internal fun IncomingAnswerProgress(
    problem: String?,
    ended: Boolean,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    // Returning here means the column below is reached only when the call has ended or a problem
    // is set.
    if (!ended && problem == null) {
        Box(Modifier.fillMaxSize().testTag("incoming-answer-transition"), contentAlignment = Alignment.TopStart) {
            CallPreparationContent(onEnd = onClose)
        }
        return
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp).verticalScroll(rememberScrollState()).testTag("incoming-answer-transition"),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Once the call has ended the headline reads unavailable; with only a problem it still
        // reads preparing. The polite live region makes screen readers announce the change without
        // interrupting.
        Text(
            stringResource(if (ended) R.string.incoming_answer_unavailable else R.string.call_preparing),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        // Retry needs all three conditions. For example, ended=true with a problem shows the
        // problem text but no retry, so only close is left.
        if (canRetry && problem != null && !ended) {
            TextButton(onClick = onRetry, modifier = Modifier.testTag("incoming-answer-retry")) { Text(stringResource(R.string.incoming_answer_retry)) }
        }
        // Because of the early return above, one of these conditions always holds in this column,
        // so close is always shown here.
        if (ended || problem != null) TextButton(onClose) { Text(stringResource(R.string.incoming_answer_close)) }
    }
}
