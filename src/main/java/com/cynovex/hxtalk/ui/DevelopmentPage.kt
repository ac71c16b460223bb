/*
 * Builds the debug call screen in Compose. Before a call it offers three ways to join: a typed
 * server URL and token, a staging ticket file consumed from app storage, or a staging access
 * request sent over HTTPS for a fixed room. During a call it shows status, a microphone switch,
 * audio routes and a leave button that asks first. Every join goes through the local start
 * function, which clears the last error, asks for missing runtime permissions and only then hands
 * the activity to the view model's connect call. Call data flows one way from callViewModel.state;
 * the page keeps only its inputs, note, error and dialog flags.
 */
package com.cynovex.hxtalk.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.cynovex.hxtalk.BuildConfig
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.call.AudioDeviceKind
import com.cynovex.hxtalk.call.CallError
import com.cynovex.hxtalk.call.CallInteractionPolicy
import com.cynovex.hxtalk.call.ConnectionInput
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.call.HttpsRoomAccessApi
import com.cynovex.hxtalk.call.StagingRoomRequest
import com.cynovex.hxtalk.call.StagingTicketStore
import java.io.File
import kotlinx.coroutines.launch

/**
 * Debug page for administrator-provided test access: joins a room with a server URL and a
 * participant token, with a staging ticket left on the device, or with staging access requested
 * for the test room; while a call runs it is the call screen (status, microphone, audio output,
 * leave).
 */
@Composable
fun DevelopmentPage(callViewModel: CallViewModel) {
    val context = LocalContext.current
    // Null when the composition is not hosted by a ComponentActivity; start then returns before
    // joining, and nothing is shown.
    val activity = LocalActivity.current as? ComponentActivity
    // The page recomposes from the view model's state only while the lifecycle is at least
    // STARTED.
    val state by callViewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Kept across configuration changes and process recreation by rememberSaveable, starting from
    // the build's test URL.
    var serverUrl by rememberSaveable { mutableStateOf(BuildConfig.TEST_LIVEKIT_URL) }
    // The token lives only in remember, so it is never saved.
    var token by remember { mutableStateOf("") }
    // A string resource id for a local error; it wins over state.error when the error line is
    // chosen below.
    var problem by remember { mutableStateOf<Int?>(null) }
    // A string resource id for the outcome of loading a staging ticket; each join button clears it
    // first, except the ticket button, which replaces it.
    var note by remember { mutableStateOf<Int?>(null) }
    var permissionDenied by remember { mutableStateOf(false) }
    // The join waiting for the permission dialog; it is set only when something was missing, and
    // cleared when the result arrives.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Opens the leave dialog; the Leave button sets it, and the dialog or the end of the session
    // clears it.
    var confirmEnd by remember { mutableStateOf(false) }

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // The microphone, and notifications on API 33+, are required; Bluetooth is asked for but not
    // required.
    fun ready() = granted(Manifest.permission.RECORD_AUDIO) &&
        (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS))
    // The callback ignores the per-permission result map and checks ready() again, so a refused
    // Bluetooth permission alone still lets the join run. pending is cleared before the action
    // runs, so a later result cannot run it twice.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val action = pending
        pending = null
        if (ready()) action?.invoke() else permissionDenied = true
    }
    // Example: on API 34 with the microphone granted but neither notifications nor Bluetooth,
    // needed is [POST_NOTIFICATIONS, BLUETOOTH_CONNECT]. If the user then allows notifications and
    // refuses Bluetooth, ready() is true and the join runs; refusing notifications sets
    // permissionDenied instead.
    fun start(action: (ComponentActivity) -> Unit) {
        problem = null
        permissionDenied = false
        val owner = activity ?: return
        val needed = buildList {
            if (!granted(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS))
                add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= 31 && !granted(Manifest.permission.BLUETOOTH_CONNECT))
                add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // With nothing missing, the action runs at once inside the click handler.
        if (needed.isEmpty()) action(owner) else {
            // The permission result lands before the activity resumes; the action runs once it has.
            pending = { owner.lifecycleScope.launch { owner.withResumed { action(owner) } } }
            permissions.launch(needed.toTypedArray())
        }
    }

    // Runs again each time hasSession flips. Clearing the flag when a session ends keeps a
    // leftover dialog from reappearing when the next session starts.
    LaunchedEffect(state.hasSession) {
        if (!state.hasSession) confirmEnd = false
    }
    // The confirm button clears the flag before disconnecting, so the dialog closes even if the
    // state lags behind.
    if (confirmEnd && state.hasSession) AlertDialog(
        onDismissRequest = { confirmEnd = false },
        confirmButton = { TextButton({ confirmEnd = false; callViewModel.disconnect() }) { Text(stringResource(R.string.leave)) } },
        dismissButton = { TextButton({ confirmEnd = false }) { Text(stringResource(R.string.keep_call)) } },
        title = { Text(stringResource(R.string.end_call_question)) },
        text = { Text(stringResource(R.string.end_call_detail)) },
    )
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.test_call), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.development_note))
        Text(
            stringResource(
                when (state.status) {
                    ConnectionStatus.IDLE -> R.string.status_idle
                    ConnectionStatus.CONNECTING -> R.string.status_connecting
                    ConnectionStatus.CONNECTED -> R.string.status_connected
                    ConnectionStatus.RECONNECTING -> R.string.status_reconnecting
                    ConnectionStatus.ERROR -> R.string.status_error
                },
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        // Shown whenever the state carries a room name, with or without a session.
        state.roomName?.let { Text(stringResource(R.string.room_name, it)) }
        if (state.hasSession) {
            Text(stringResource(R.string.participants, state.participantCount))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(if (state.microphoneEnabled) R.string.mic_on else R.string.mic_off), Modifier.weight(1f))
                // The switch passes its new checked value straight to setMicrophoneEnabled;
                // CallInteractionPolicy decides whether it can be changed.
                Switch(
                    state.microphoneEnabled, callViewModel::setMicrophoneEnabled,
                    enabled = CallInteractionPolicy.canChangeMicrophone(state),
                )
            }
            // The Automatic entry selects the null route. Every entry in this list is disabled
            // while audio is interrupted.
            if (state.audioRoutes.isNotEmpty()) {
                Text(stringResource(R.string.audio_output), style = MaterialTheme.typography.titleSmall)
                TextButton({ callViewModel.selectAudioRoute(null) }, Modifier.fillMaxWidth(), enabled = !state.audioInterrupted) {
                    Text((if (state.automaticAudio) "✓ " else "") + stringResource(R.string.audio_automatic))
                }
                state.audioRoutes.forEach { route ->
                    val selected = route.id == state.selectedAudioRoute
                    TextButton({ callViewModel.selectAudioRoute(route.id) }, Modifier.fillMaxWidth(), enabled = !state.audioInterrupted) {
                        Text(
                            stringResource(
                                when (route.kind) {
                                    AudioDeviceKind.BLUETOOTH -> R.string.audio_bluetooth
                                    AudioDeviceKind.WIRED -> R.string.audio_wired
                                    AudioDeviceKind.SPEAKER -> R.string.audio_speaker
                                    AudioDeviceKind.EARPIECE -> R.string.audio_earpiece
                                    AudioDeviceKind.OTHER -> R.string.audio_other
                                },
                            ) + if (selected) " · " + stringResource(R.string.audio_selected) else "",
                        )
                    }
                }
            }
            // The focus message shows for either flag, and the resume button only when a resume is
            // required. For example, interrupted without a required resume shows the text alone.
            if (state.audioInterrupted || state.audioResumeRequired) {
                Text(stringResource(R.string.error_audio_focus))
                if (state.audioResumeRequired) OutlinedButton(callViewModel::resumeAudio) { Text(stringResource(R.string.keep_call)) }
            }
            Text(stringResource(R.string.foreground_note), style = MaterialTheme.typography.bodySmall)
            // Only opens the confirmation; the disconnect happens in the dialog.
            Button({ confirmEnd = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text(stringResource(R.string.leave)) }
        } else {
            // Each edit is trimmed, so leading or trailing spaces vanish as they are typed.
            OutlinedTextField(
                serverUrl, { serverUrl = it.trim() }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.server_url)) },
                placeholder = { Text(stringResource(R.string.server_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // Masked and trimmed the same way; remember keeps it out of saved state.
            OutlinedTextField(
                token, { token = it.trim() }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.access_token)) },
                placeholder = { Text(stringResource(R.string.token_hint)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Text(stringResource(R.string.token_note), style = MaterialTheme.typography.bodySmall)
            // Disabled while CONNECTING, so a second tap cannot start another connect on this
            // button while one is under way.
            Button(
                {
                    note = null
                    // validate returns a CallError or null. An error is shown through errorText,
                    // and no permission is asked for.
                    val error = ConnectionInput.validate(serverUrl, token)
                    if (error != null) problem = errorText(error)
                    else start { callViewModel.connect(it, serverUrl, token) }
                },
                Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = state.status != ConnectionStatus.CONNECTING,
            ) { Text(stringResource(R.string.join)) }
            OutlinedButton(
                {
                    // A ticket that was present but did not pass validation has expired; the file is
                    // removed either way.
                    val present = File(context.filesDir, "staging-room.json").isFile
                    val ticket = StagingTicketStore.consume(context)
                    // A ticket means ready. A file that was present but gave no ticket means
                    // expired. No file means missing.
                    note = when {
                        ticket != null -> R.string.staging_ticket_ready
                        present -> R.string.staging_ticket_expired
                        else -> R.string.staging_ticket_missing
                    }
                    // The join uses the ticket's URL and token, not the text fields.
                    if (ticket != null) start { callViewModel.connect(it, ticket.serverUrl, ticket.participantToken) }
                },
                Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.staging_ticket_load)) }
            OutlinedButton(
                {
                    note = null
                    // The token field carries the administrator-provided staging credential here.
                    val request = StagingRoomRequest(BuildConfig.HX_API_ORIGIN, STAGING_ROOM, token)
                    // An invalid request shows the token error without asking for permissions.
                    if (!request.isValid) problem = R.string.error_token
                    else start { owner ->
                        scope.launch {
                            try {
                                callViewModel.connectAuthorized(owner, HttpsRoomAccessApi(), request)
                            } catch (_: Exception) {
                                // Any exception from the authorized connect becomes the generic
                                // connection error.
                                problem = R.string.error_connection
                            }
                        }
                    }
                },
                Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.test_call)) }
        }
        // The note and the error lines sit below both branches, so they stay visible in and out of
        // a call.
        note?.let { Text(stringResource(it)) }
        (problem ?: state.error?.let(::errorText))?.let {
            Text(stringResource(it), color = MaterialTheme.colorScheme.error)
        }
        // Set only by the permission callback. The microphone text always shows, the notification
        // text from API 33, and the Bluetooth text only while that permission is still missing.
        if (permissionDenied) {
            Text(stringResource(R.string.permission_mic))
            if (Build.VERSION.SDK_INT >= 33) Text(stringResource(R.string.permission_notifications))
            if (Build.VERSION.SDK_INT >= 31 && !granted(Manifest.permission.BLUETOOTH_CONNECT)) {
                Text(stringResource(R.string.permission_bluetooth))
            }
            TextButton({
                // Opens this app's details page in system settings, where permissions can be
                // granted by hand.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                )
            }) { Text(stringResource(R.string.open_settings)) }
        }
    }
}

/**
 * The fixed room named in every staging access request.
 */
private const val STAGING_ROOM = "hx-first-audio-test"

/**
 * Used for validation errors and for state.error. FOCUS reuses the audio focus message, and
 * NOTIFICATIONS reuses the notification permission text.
 */
private fun errorText(error: CallError): Int = when (error) {
    CallError.INVALID_URL -> R.string.error_url
    CallError.MISSING_TOKEN -> R.string.error_token
    CallError.CONNECTION -> R.string.error_connection
    CallError.TIMEOUT -> R.string.error_timeout
    CallError.DISCONNECTED -> R.string.error_disconnected
    CallError.MICROPHONE -> R.string.error_microphone
    CallError.AUDIO -> R.string.audio_switch_failed
    CallError.SERVICE -> R.string.error_call_service
    CallError.FOCUS -> R.string.error_audio_focus
    CallError.NOTIFICATIONS -> R.string.permission_notifications
}
