/*
 * Shows live state from three stores and lets the user control debug audio checks and save a
 * diagnostic report. Each store's state is collected with lifecycle awareness, so the panel
 * recomposes whenever a store changes. Buttons call methods on the stores directly, and the text
 * reflects whatever state the stores publish next. To save the report, the system create-document
 * picker returns a URI, and a coroutine writes the `DiagnosticStore.export()` bytes to it off the
 * main thread. The local `exporting` flag disables the arm and save buttons while a write is
 * running, and `message` shows how the last save went.
 */
package com.cynovex.hxtalk.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynovex.hxtalk.call.DiagnosticStore
import com.cynovex.hxtalk.call.PassivePcmStore
import com.cynovex.hxtalk.call.SttUploadStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Debug panel for call audio diagnostics, passive PCM checks and the diagnostic JSON export. */
@Composable
internal fun AudioDiagnosticPanel(
    user: String,
    hasSession: Boolean,
) {
    // `collectAsStateWithLifecycle` only collects while the lifecycle is at least STARTED, so a
    // hidden panel stops observing the stores.
    val diagnostic by DiagnosticStore.state.collectAsStateWithLifecycle()
    val passive by PassivePcmStore.state.collectAsStateWithLifecycle()
    val sttUpload by SttUploadStore.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the result of the last save; it is cleared whenever the user arms or disarms
    // diagnostics.
    var message by remember { mutableStateOf<String?>(null) }
    var exporting by remember { mutableStateOf(false) }
    // The launcher is registered on every composition, as the Activity Result API requires. A null
    // URI means the picker was cancelled, so nothing is written and `exporting` is never set.
    val save =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // This coroutine runs in the composition's scope, so it is tied to the panel staying
            // on screen.
            scope.launch {
                exporting = true
                message =
                    try {
                        // Mode "wt" truncates an existing document, so overwriting a longer file
                        // leaves no old bytes behind. A null stream makes `error()` throw, and
                        // that is caught below like any other write failure.
                        withContext(Dispatchers.IO) {
                            val payload = DiagnosticStore.export()
                            context.contentResolver.openOutputStream(uri, "wt")
                                ?.use { stream -> stream.write(payload) }
                                ?: error("Output unavailable")
                        }
                        "Izvještaj je spremljen. Pošaljite izvještaje s oba telefona za usporedbu."
                    } catch (_: Exception) {
                        "Spremanje nije uspjelo. Pokušajte ponovno nakon završetka poziva."
                    }
                // Reached after both success and failure, which re-enables the arm and save
                // buttons.
                exporting = false
            }
        }

    Column {
        Text(
            text = "Dijagnostika zvuka — debug",
        )
        Text(
            text = "Pasivna PCM provjera vlastitog mikrofona: ${passive.status}",
        )
        // The toggle can be used only when this screen has a session and the passive store also
        // reports one.
        OutlinedButton(
            onClick = { PassivePcmStore.setEnabled(!passive.enabled) },
            enabled = hasSession && passive.session,
        ) {
            Text(
                if (passive.enabled) {
                    "Isključi pasivnu PCM provjeru"
                } else {
                    "Uključi pasivnu PCM provjeru"
                },
            )
        }
        Text(
            text =
                "Pasivna PCM provjera ne uključuje mikrofon i sama ne sprema niti šalje zvuk; " +
                    "nakon poziva ostaje isključena.",
        )
        Text(
            text = "STT transport pripremljen, ali zaključan razvojnom zastavicom — nema slanja audija.",
        )
        OutlinedButton(
            onClick = { SttUploadStore.enable(!sttUpload.enabled) },
            enabled = false,
        ) {
            Text(if (sttUpload.enabled) "Isključi testni audio upload" else "Uključi testni audio upload")
        }
        // Metrics stay visible after the check is turned off, as long as at least one callback has
        // arrived.
        if (passive.metrics.callbacks > 0L || passive.enabled) {
            Text(
                text =
                    "PCM: ${passive.metrics.sampleRate} Hz, ${passive.metrics.channels} kanala, " +
                        "${passive.metrics.bits} bit. Callbackovi: ${passive.metrics.callbacks}; " +
                        "uzorci po kanalu: ${passive.metrics.frames}.",
            )
            // Integer division turns microseconds into milliseconds; for example, 1_234_567 µs
            // shows as 1234 ms.
            Text(
                text =
                    "Primljeno ${passive.metrics.audioMicros / 1_000L} ms uzoraka; " +
                        "razmaci >250 ms: ${passive.metrics.gaps}, najveći " +
                        "${passive.metrics.largestGapMs} ms. Pridruživanja: ${passive.attachments}; " +
                        "greške: ${passive.errors}.",
            )
            Text(
                text = "Izostanak callbacka nije dokaz gubitka mrežnog zvuka. Tišina također daje PCM uzorke.",
            )
        }
        // Order matters: recording wins over armed, and armed wins over existing entries, so an
        // armed store that still holds entries shows the ready-for-next-call text.
        Text(
            text =
                when {
                    diagnostic.recording -> "Prikupljanje: ${diagnostic.samples} uzoraka. Razgovor se ne snima."
                    diagnostic.armed -> "Spremno za sljedeći poziv."
                    diagnostic.entries > 0 -> "Izvještaj spreman: ${diagnostic.samples} uzoraka."
                    else -> "Mrežni i audio pokazatelji; bez zvuka, kodova ili tokena."
                },
        )
        // Arm and save controls appear only between calls, so diagnostics cannot be armed or saved
        // during an active session.
        if (!hasSession && !diagnostic.recording) {
            OutlinedButton(
                onClick = {
                    if (diagnostic.armed) DiagnosticStore.disarm() else DiagnosticStore.arm(user)
                    message = null
                },
                enabled = !exporting,
            ) {
                Text(
                    if (diagnostic.armed) "Isključi dijagnostiku" else "Pripremi dijagnostiku sljedećeg poziva",
                )
            }
            if (diagnostic.entries > 0) {
                TextButton(
                    onClick = {
                        val label = user.takeIf { it == "motorola" || it == "samsung" } ?: "uredaj"
                        save.launch("HX-audio-$label-${System.currentTimeMillis()}.json")
                    },
                    enabled = !exporting,
                ) { Text("Spremi anonimni JSON") }
            }
        }
        if (diagnostic.recording) {
            // Bad-audio marks can only be added while samples are being recorded.
            TextButton(onClick = { DiagnosticStore.markBadAudio() }) {
                Text("Označi loš zvuk")
            }
        }
        // Counts samples the store evicted once it reached its memory limit.
        if (diagnostic.dropped > 0) {
            Text(
                text = "Stariji uzorci uklonjeni radi ograničenja memorije: ${diagnostic.dropped}.",
            )
        }
        // The save result stays on screen until the next save finishes or the user arms or
        // disarms.
        message?.let { Text(it) }
    }
}
