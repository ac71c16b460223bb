/*
 * Renders a full-screen test-calling flow on top of TestCalling's shared flows and a
 * CallViewModel's media state, and tells the caller whether it took over the screen.
 * testCallingRoute shows one-time device activation while no user is set, then call, answer,
 * microphone, audio route and end controls. Calling and answering both go through request, which
 * asks for missing runtime permissions, and then begin, which waits until the activity is resumed
 * before calling manager.begin. A lifecycle observer keeps the manager informed about visibility,
 * and the secure window flag stays on only while the activation field is shown.
 */
package com.cynovex.hxtalk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.cynovex.hxtalk.call.AudioDeviceKind
import com.cynovex.hxtalk.call.CallError
import com.cynovex.hxtalk.call.CallInteractionPolicy
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.phase3.TestCall
import com.cynovex.hxtalk.phase3.TestCalling
import kotlinx.coroutines.launch

/**
 * Clearing legacy and setting open are the two flags testCallingRoute checks first, so after a
 * click the route takes over the screen on the next recomposition.
 */
@Composable
fun TestCallingButton() {
    val context = LocalContext.current
    val manager = TestCalling.get(context)
    OutlinedButton(
        onClick = {
            closeAccountDevelopment()
            manager.legacy.value = false; manager.open.value = true
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) { Text("Testni razgovori — FAZA 3A") }
}

/**
 * Draws nothing and returns false when legacy is set, or when the screen is not open, the device
 * is not enrolled and no user is set. Otherwise it draws the whole screen and returns true.
 * diagnostics only seeds the initial value of the diagnostics toggle.
 */
@Composable
fun testCallingRoute(
    viewModel: CallViewModel,
    diagnostics: Boolean = true,
): Boolean {
    val context = LocalContext.current
    val manager = TestCalling.get(context)
    val state by manager.state.collectAsStateWithLifecycle()
    val open by manager.open.collectAsStateWithLifecycle()
    val legacy by manager.legacy.collectAsStateWithLifecycle()
    // Example: legacy false, open false, enrolled false and a blank user gives false. The same
    // state with enrolled true goes on to the activation form, because the user is still blank.
    if (legacy || (!open && !manager.enrolled && state.user.isBlank())) return false
    val owner = LocalActivity.current as? ComponentActivity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A blank user means the device is not activated yet, so the activation form replaces the call
    // controls.
    val activationEntry = state.user.isBlank()
    // Keep the activation code out of screenshots and the recents preview.
    DisposableEffect(owner, activationEntry) {
        if (activationEntry) owner?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else owner?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Keying the effect on activationEntry adds or clears the flag as soon as activation state
        // changes; disposal clears it so the flag does not outlive this screen.
        onDispose { owner?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    val media by viewModel.state.collectAsStateWithLifecycle()
    var code by remember { mutableStateOf("") }
    var confirmEnd by remember { mutableStateOf(false) }
    // True while the system permission dialog is open; it disables Accept and Call so that a
    // second request cannot overlap the first.
    var permissionPending by remember { mutableStateOf(false) }
    // The incoming call being accepted, or null for an outgoing call. It is stored before the
    // permission dialog opens so that a begin run from the result callback still has the right
    // call.
    var accepting by remember { mutableStateOf<TestCall?>(null) }
    // Set when permissions are refused or begin runs outside STARTED; each new request clears it.
    var permissionError by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(diagnostics) }

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun begin() {
        // Starting needs a ComponentActivity in STARTED. A permission result lands before the
        // activity resumes, so the call begins once it has; a result that lands while stopped or
        // detached shows the retry message and starts nothing.
        if (owner == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            permissionError = true
        } else {
            // withResumed suspends until RESUMED, then calls manager.begin with the value
            // accepting holds at that moment.
            owner.lifecycleScope.launch { owner.withResumed { manager.begin(owner, accepting) } }
        }
    }
    // The callback checks the permissions again rather than reading the result map. It requires
    // RECORD_AUDIO and, from API 33, POST_NOTIFICATIONS. BLUETOOTH_CONNECT is requested but not
    // required, so the call still begins if it is denied.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionPending = false
        if (granted(Manifest.permission.RECORD_AUDIO) &&
            (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS))
        ) begin() else permissionError = true
    }
    fun request(incoming: TestCall?) {
        accepting = incoming
        permissionError = false
        // Only permissions that are not yet granted are requested. Example: on API 34 with the
        // microphone granted but notifications and Bluetooth not granted, needed holds
        // POST_NOTIFICATIONS and BLUETOOTH_CONNECT. On API 30, only RECORD_AUDIO can appear.
        val needed = buildList {
            if (!granted(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS))
                add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= 31 && !granted(Manifest.permission.BLUETOOTH_CONNECT))
                add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // When nothing is missing, the dialog is skipped and begin runs immediately.
        if (needed.isEmpty()) begin() else { permissionPending = true; permissions.launch(needed.toTypedArray()) }
    }
    DisposableEffect(lifecycle, manager) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> manager.visible(true)
                Lifecycle.Event.ON_STOP -> manager.visible(false)
                else -> Unit
            }
        }
        // The manager gets the current visibility right away and then follows START and STOP
        // events; disposal reports not visible.
        lifecycle.addObserver(observer); manager.visible(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        onDispose { lifecycle.removeObserver(observer); manager.visible(false) }
    }
    // Back is intercepted only while a non-terminal call exists or media has a session. It sends
    // the task to the background instead of finishing it, unless keepCallScreen says to stay or
    // there is no activity, in which case back does nothing.
    BackHandler(enabled = state.call?.terminal == false || media.hasSession) {
        val call = state.call
        if (!CallInteractionPolicy.keepCallScreen(call != null && !call.terminal, media) && owner != null)
            owner.moveTaskToBack(true)
    }
    // Drops a pending end confirmation once the session ends, so the dialog cannot pop up again
    // when a later session starts.
    LaunchedEffect(media.hasSession) {
        if (!media.hasSession) confirmEnd = false
    }
    // Confirming disconnects through the view model; dismissing only closes the dialog.
    if (confirmEnd && media.hasSession) AlertDialog(
        onDismissRequest = { confirmEnd = false },
        confirmButton = { TextButton({ confirmEnd = false; viewModel.disconnect() }) { Text("Prekini") } },
        dismissButton = { TextButton({ confirmEnd = false }) { Text("Natrag") } },
        title = { Text("Završiti razgovor?") },
        text = { Text("Razgovor će biti prekinut.") },
    )
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("HX Talk", style = MaterialTheme.typography.headlineLarge)
            if (showDiagnostics) Text("Testni razgovori — FAZA 3A")
            val current = state.call
            // The account development button appears only with diagnostics on and no live call or
            // media session.
            if (showDiagnostics && !(current != null && !current.terminal) && !media.hasSession) AccountDevelopmentButton()
            if (activationEntry) {
                Text("Jednokratna aktivacija", style = MaterialTheme.typography.headlineSmall)
                Text("Unesite kod za ovaj uređaj. Telefonski broj, SIM kartica i SMS nisu potrebni.")
                // Input is cut to 40 characters, and the field is disabled while state.busy is
                // true.
                OutlinedTextField(
                    code, { code = it.take(40) }, Modifier.fillMaxWidth(), enabled = !state.busy,
                    label = { Text("Aktivacijski kod") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                // The code is cleared right after it is handed to activate, whatever the result of
                // activation.
                Button(
                    { manager.activate(code); code = "" }, Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    enabled = code.isNotBlank() && !state.busy,
                ) { Text(if (state.busy) "Aktivacija…" else "Aktiviraj uređaj") }
            } else {
                // The user id is compared with one fixed value to choose both this device's label
                // and the peer's label; any other id gets the second pair.
                val peer = if (state.user == "motorola") "Samsung" else "Motorolu"
                Text(
                    "Prijavljeni ste kao ${if (state.user == "motorola") "Motorola" else "Samsung"}",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(if (state.online) "Spojeni na server" else "Povezivanje sa serverom…")
                val call = state.call
                // ringing covers only incoming rings, where the call rings and this user is the
                // callee. A ringing call placed by this user falls through to the next branch and
                // shows the calling text.
                val ringing = call?.status == "ringing" && call.callee == state.user
                val active = call != null && !call.terminal
                // Order matters. Every non-terminal call is caught by the ringing or active
                // branches, so no outcome text shows for it. rejected, timeout and failed are
                // tested before the general terminal case. Example: an outgoing call shows calling
                // text while ringing, then shows connecting until media reaches CONNECTED.
                Text(
                    when {
                        ringing -> "Dolazni poziv"
                        call?.status == "ringing" -> "Pozivanje…"
                        active && media.status == ConnectionStatus.CONNECTED -> "Razgovor u tijeku"
                        active -> "Povezivanje razgovora…"
                        call?.status == "rejected" -> "Poziv je odbijen"
                        call?.status == "timeout" -> "Nema odgovora"
                        call?.status == "failed" -> "Veza je prekinuta"
                        call?.terminal == true -> "Poziv je završen"
                        else -> "Spremni za razgovor"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                // Accepting goes through request with the call so that permissions are checked
                // first. call!! holds here because ringing implies that call is non-null.
                if (ringing && !media.hasSession) {
                    Button({ request(call) }, Modifier.fillMaxWidth().heightIn(min = 64.dp), enabled = !permissionPending) { Text("Prihvati") }
                    OutlinedButton({ manager.reject(call!!) }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Odbij") }
                } else if (!active && !media.hasSession) {
                    Text(if (state.peerOnline) "Drugi korisnik je dostupan" else "Drugi korisnik treba otvoriti HX Talk")
                    // Calling needs this client and the peer to be online, and no permission
                    // dialog open.
                    Button({ request(null) }, Modifier.fillMaxWidth().heightIn(min = 64.dp), enabled = state.online && state.peerOnline && !permissionPending) { Text("Nazovi $peer") }
                }
                if (media.hasSession) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(if (media.microphoneEnabled) "Mikrofon uključen" else "Mikrofon isključen", Modifier.weight(1f))
                        Switch(
                            media.microphoneEnabled, viewModel::setMicrophoneEnabled,
                            enabled = CallInteractionPolicy.canChangeMicrophone(media),
                        )
                    }
                    OutlinedButton({ confirmEnd = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Završi") }
                    // Lists each route with a check mark on the one that matches
                    // selectedAudioRoute; unknown kinds get a generic label.
                    media.audioRoutes.forEach { route ->
                        TextButton({ viewModel.selectAudioRoute(route.id) }, Modifier.fillMaxWidth()) {
                            Text(
                                (if (route.id == media.selectedAudioRoute) "✓ " else "") +
                                    when (route.kind) {
                                        AudioDeviceKind.BLUETOOTH -> "Bluetooth slušalice"
                                        AudioDeviceKind.WIRED -> "Žičane / USB slušalice"
                                        AudioDeviceKind.SPEAKER -> "Zvučnik"
                                        AudioDeviceKind.EARPIECE -> "Slušalica telefona"
                                        else -> "Audio uređaj"
                                    },
                            )
                        }
                    }
                    // This separate entry passes null to selectAudioRoute instead of a route id.
                    TextButton({ viewModel.selectAudioRoute(null) }) { Text("Zvučnik") }
                }
            }
            if (permissionError) Text("Dopustite mikrofon i obavijesti, otvorite aplikaciju i ponovno pritisnite Nazovi ili Prihvati.")
            // FOCUS and NOTIFICATIONS get their own messages; every other error shares one generic
            // message.
            media.error?.let {
                val msg = when (it) {
                    CallError.FOCUS -> "Druga aplikacija preuzela je zvuk. Ponovno pokrenite poziv kada završite."
                    CallError.NOTIFICATIONS -> "Omogućite obavijesti i kanal Aktivni glasovni razgovor."
                    else -> "Razgovor nije uspostavljen ili je prekinut. Provjerite dozvole i mrežu pa pokušajte ponovno."
                }
                Text(msg)
            }
            // The toggle lives in remember, so it resets to the diagnostics argument if this route
            // leaves composition and comes back.
            TextButton({ showDiagnostics = !showDiagnostics }) { Text(if (showDiagnostics) "Zatvori dijagnostiku" else "Razvojna dijagnostika") }
            if (showDiagnostics) {
                state.status?.let { Text(it) }
                AudioDiagnosticPanel(state.user, media.hasSession)
                DebugPushPanel(state.user, media.hasSession)
                TextRoomsPanel(state.user)
                // Opens this app's system settings page, where denied permissions can be granted.
                TextButton({
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}")
                        ),
                    )
                }) { Text("Postavke") }
                Text(
                    "Za nove dolazne pozive obje aplikacije moraju biti otvorene. Već prihvaćen razgovor nastavlja se i uz zaključan ekran. Mikrofon uključite prekidačem nakon spajanja."
                )
                // Sets legacy and clears open, which makes testCallingRoute return false on the
                // next recomposition. The option is offered only while there is no media session.
                if (!media.hasSession) TextButton({ manager.legacy.value = true; manager.open.value = false }) {
                    Text("Starija verzija")
                }
            }
        }
    }
    return true
}
