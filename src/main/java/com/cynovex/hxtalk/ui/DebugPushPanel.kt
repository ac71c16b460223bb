/*
 * Renders a collapsible debug panel for a Firebase push test, covering notification permission,
 * fetching the token, copying it, saving it to a file, and counters of received messages. Shared
 * push state comes from the `DebugPush.state` flow. The panel keeps four local states: whether it
 * is open, whether notifications are allowed, whether a save is running, and the last export
 * message. Saving goes through the system document picker, then a coroutine that writes the token
 * on the IO dispatcher, then a result message. All token actions stay disabled while `hasSession`
 * is true.
 */
package com.cynovex.hxtalk.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynovex.hxtalk.push.DebugPush
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.use

/**
 * Kontrola za FCM test (FAZA 3B): dohvat, kopiranje i spremanje tokena u datoteku.
 */
@Composable
fun DebugPushPanel(
    user: String,
    hasSession: Boolean,
) {
    val c = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The flow is collected only while the lifecycle is at least STARTED, so the busy, ready and
    // counter fields update only when the screen is visible.
    val state by DebugPush.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var notificationsAllowed by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    // The callback ignores the granted flag and asks `DebugPush` again, so the stored value
    // matches what the system reports rather than the dialog's answer.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsAllowed = DebugPush.notificationsEnabled(c)
    }
    val tokenFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri != null) {
            // A null uri means the user cancelled the picker, so nothing is launched and no
            // message changes.
            scope.launch {
                // While `saving` is true, the fetch, copy and save buttons are disabled, which
                // blocks a second export or fetch during the write.
                saving = true
                exportMessage = try {
                    withContext(Dispatchers.IO) {
                        // A missing token or a null stream throws inside the try, so both cases
                        // end in the same generic failure message.
                        val text = DebugPush.tokenForExplicitExport() ?: error("Token unavailable")
                        // Mode "wt" truncates an existing file first, so choosing a longer file
                        // leaves no old tail after the token.
                        c.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text) }
                            ?: error("Output unavailable")
                    }
                    "FCM token spremljen je u odabranu datoteku. Koristite ga samo za privatni Firebase test."
                } catch (e: Exception) {
                    "Spremanje tokena nije uspjelo. Pokušajte ponovno."
                }
                // Reached after both success and failure because try/catch is an expression here,
                // so the buttons are re-enabled either way.
                saving = false
            }
        }
    }

    // Keyed on the lifecycle, so `prepare` and the observer setup run once per lifecycle owner
    // rather than on each recomposition.
    DisposableEffect(lifecycle) {
        DebugPush.prepare(c)
        notificationsAllowed = DebugPush.notificationsEnabled(c)
        // Refreshing on ON_RESUME picks up changes the user made in the system settings screen
        // opened below, since returning to the app resumes it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notificationsAllowed = DebugPush.notificationsEnabled(c)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    OutlinedButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        Text(if (expanded) "Zatvori FCM test" else "FCM test — FAZA 3B")
    }
    // The early return skips only the card; the effect and launchers above stay registered while
    // the panel is collapsed.
    if (!expanded) return

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Testne push obavijesti",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() },
            )
            Text("Samo provjera Firebasea. Stvarni dolazni pozivi još nisu uključeni.")
            Text(
                if (notificationsAllowed) {
                    "Obavijesti su dopuštene. Novi testni kanal koristi tekst, vibraciju i kratak zvuk poruke. Zvuk možete isključiti u postavkama."
                } else {
                    "Obavijesti su isključene. Omogućite ih za prikaz i vibraciju."
                },
            )
            if (!notificationsAllowed) {
                Button(
                    onClick = {
                        if (Build.VERSION.SDK_INT >= 33 &&
                            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            c.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text("Omogući obavijesti") }
            }
            // This opens the settings for the channel id "hx_debug_push_test_v2", so the id here
            // must match the channel the push code creates.
            OutlinedButton(
                onClick = {
                    c.startActivity(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "hx_debug_push_test_v2"),
                    )
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text("Postavke zvuka testnih obavijesti") }
            // A fetch clears any earlier export message so stale save or copy results are not
            // shown next to the new state.
            Button(
                enabled = !hasSession && !state.busy && !saving,
                onClick = {
                    exportMessage = null
                    DebugPush.fetchToken(c)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text(if (state.busy) "Dohvat tokena…" else "Dohvati FCM token") }
            if (state.tokenReady) {
                Text("Token je spreman. Ne ispisuje se u zapisnik i ne šalje se HX Talk backendu.")
                OutlinedButton(
                    enabled = !hasSession && !saving,
                    onClick = {
                        exportMessage = if (DebugPush.copyToken(c)) {
                            "FCM token kopiran. Zalijepite ga samo u Firebase konzolu."
                        } else {
                            "Najprije dohvatite FCM token."
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text("Kopiraj za Firebase test") }
                OutlinedButton(
                    enabled = !hasSession && !saving,
                    onClick = { tokenFile.launch("HX-${user.takeIf { it in setOf("motorola", "samsung") } ?: "uredaj"}.fcm-token.txt") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text("Spremi token u datoteku") }
            }
            Text("Poruke obrađene u aplikaciji: ${state.received}")
            // The last-received line is shown only when the state holds a timestamp.
            state.lastReceivedUtc?.let { Text("Zadnji primitak (UTC): $it") }
            Text(
                "Ako je aplikacija u pozadini, standardnu poruku iz Firebase konzole prikazuje Android. " +
                    "Ovaj brojač tada se ne mora promijeniti.",
            )
            if (hasSession) {
                Text("Završite razgovor prije pripreme Firebase testa.")
            }
            // Both messages are joined with a newline, so both can show at once. When both are
            // null the text is empty. The polite live region makes screen readers announce changes
            // without interrupting.
            Text(
                listOfNotNull(state.message, exportMessage).joinToString("\n"),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}
