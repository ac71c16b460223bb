/*
 * Renders a developer-only, collapsible panel for text rooms. Once expanded, it connects a
 * per-user TextRooms controller to a RoomTtsController that speaks messages on this device. It
 * lets the user pick a participation mode, a sender voice, a TTS language and local voice
 * bindings, and then create, select, join, invite into, message and leave rooms. Per-user settings
 * persist in a private SharedPreferences file. The controller's state flows decide what is shown
 * and which buttons are enabled, while call-session state and lifecycle visibility are forwarded
 * to the speech controller.
 */
package com.cynovex.hxtalk.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynovex.hxtalk.call.CallRuntime
import com.cynovex.hxtalk.conversations.AndroidSpeechOutput
import com.cynovex.hxtalk.conversations.LocalVoiceBindings
import com.cynovex.hxtalk.conversations.RoomTtsController
import com.cynovex.hxtalk.conversations.SenderPresentation
import com.cynovex.hxtalk.conversations.SenderVoice
import com.cynovex.hxtalk.conversations.invitees
import com.cynovex.hxtalk.conversations.validText
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.demo.PreferencesStore

@Composable
fun TextRoomsPanel(
    user: String,
) {
    // A blank user returns before any state is remembered, so the panel renders nothing at all.
    if (user.isBlank()) return
    var expanded by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) { Text(if (expanded) "Sakrij razvojne tekstualne sobe" else "Razvoj: tekstualne sobe") }
    // While collapsed, composition stops here, so TextRooms.get, the flow collectors and the
    // speech controller exist only while expanded. Collapsing removes them from composition and
    // runs the DisposableEffect cleanup below.
    if (!expanded) return
    val context = LocalContext.current
    // Keyed on user, so switching user fetches that user's controller instead of reusing the
    // previous one.
    val controller = remember(user) { TextRooms.get(context, user) }
    val state by controller.state.collectAsStateWithLifecycle()
    val mockTranscriptStatus by controller.mockTranscriptStatus.collectAsStateWithLifecycle()
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Every setting below is stored under a key suffixed with the user id (mode_, tts_on_,
    // tts_language_, tts_voice_), so several users on one device keep separate choices.
    val preferences = remember { context.getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE) }
    // Voice bindings for the male/female slots are stored locally per user.
    val voiceBindings = remember(user, preferences) {
        LocalVoiceBindings(
            user,
            { key -> preferences.getString(key, null) },
            { key, value -> preferences.edit().putString(key, value).apply() },
        )
    }
    // Recreated when the user or lifecycle owner changes. The clock passed in is elapsedRealtime,
    // which is monotonic and unaffected by wall-clock changes.
    val speech = remember(user, owner) {
        RoomTtsController(
            user,
            AndroidSpeechOutput(context),
            scope,
            { SystemClock.elapsedRealtime() },
            voiceBindings::get,
        )
    }
    val speechState by speech.state.collectAsStateWithLifecycle()
    val callState by CallRuntime.get(context).state.collectAsStateWithLifecycle()
    // Forwards every call-state emission to the current speech controller, including changes that
    // arrive between recompositions. A new speech instance restarts the collector.
    LaunchedEffect(speech) {
        CallRuntime.get(context).state.collect { speech.voiceCall(it.hasSession) }
    }
    // Re-runs whenever the controller, owner or speech instance changes, so the controller is
    // always attached to the live speech instance and gets its visibility.
    DisposableEffect(controller, owner, speech) {
        controller.speech(speech)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) controller.speechVisible(speech, true)
            if (event == Lifecycle.Event.ON_STOP) controller.speechVisible(speech, false)
        }
        owner.lifecycle.addObserver(observer)
        // Reports visibility right away from the current lifecycle state, using at least STARTED
        // as visible.
        controller.speechVisible(speech, owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        // Detaching reports hidden, so the controller is not left treating a removed speech
        // controller as visible; the speech controller then closes its TextToSpeech engine.
        TextRoomsPanelDisposable(owner, observer, controller, speech)
    }
    // Voice bindings are read through plain preference lambdas that Compose cannot observe; this
    // counter is bumped after each assignment to force the keyed blocks below to re-read them.
    var bindingRevision by remember { mutableIntStateOf(0) }
    // Uses the per-user stored mode, falling back to the global PreferencesStore mode name. If
    // valueOf gets an unknown name or the read throws, runCatching yields HEARING.
    var mode by remember(user) {
        mutableStateOf(
            runCatching {
                ParticipationMode.valueOf(preferences.getString("mode_$user", PreferencesStore(context).read().mode.name)!!)
            }.getOrDefault(ParticipationMode.HEARING),
        )
    }
    val senderVoice = state.senderVoice
    var speechOn by remember(user) {
        mutableStateOf(preferences.getBoolean("tts_on_$user", false))
    }
    var incomingLanguage by remember(user) {
        mutableStateOf(preferences.getString("tts_language_$user", "hr-HR") ?: "hr-HR")
    }
    var preferredVoice by remember(user) {
        mutableStateOf(preferences.getString("tts_voice_$user", null))
    }
    // Runs after every successful composition, so the speech controller always ends up with the
    // composed call state and settings. Click handlers also call settings before updating state,
    // so a change applies without waiting for recomposition.
    SideEffect {
        speech.voiceCall(callState.hasSession)
        speech.settings(speechOn, mode, incomingLanguage, preferredVoice)
    }
    // Default target is the other demo device: user "motorola" gets "samsung", and any other user
    // gets "motorola".
    var targets by remember(user) { mutableStateOf(if (user == "motorola") "samsung" else "motorola") }
    var additional by remember { mutableStateOf("") }
    // Keyed on the selected room id, so switching rooms starts with an empty draft.
    var draft by remember(state.selected?.id) { mutableStateOf("") }

    Text("Razvojni tekstualni razgovor", style = MaterialTheme.typography.headlineSmall)
    Text("Bez mikrofona. U ovom koraku obje aplikacije i ovaj ekran moraju biti otvoreni. Tekst se čuva samo u memoriji; zatvaranje procesa ga briše.")

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        ParticipationMode.entries.forEach { option ->
            FilterChip(
                selected = mode == option,
                onClick = {
                    speech.settings(speechOn, option, incomingLanguage, preferredVoice)
                    mode = option
                    preferences.edit().putString("mode_$user", option.name).apply()
                },
                label = { Text(option.label) },
            )
        }
    }
    Text("Glas mojih tipkanih poruka na telefonima drugih sudionika:")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf(SenderVoice.MALE, SenderVoice.FEMALE).forEach {
            // Disabled while the voice is locked, the controller is busy or a call session exists.
            // The disabled selected colour matches the enabled one, so the current choice stays
            // visible while locked.
            FilterChip(
                selected = senderVoice == it,
                onClick = { controller.chooseSenderVoice(it) },
                label = { Text(if (it == SenderVoice.MALE) "Muški" else "Ženski") },
                enabled = !state.voiceLocked && !state.busy && !callState.hasSession,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xFF246B3C),
                    selectedLabelColor = Color.White,
                    disabledSelectedContainerColor = Color(0xFF246B3C),
                ),
            )
        }
    }
    if (state.voiceLocked) {
        Text("Izbor je zaključan tijekom razgovora ili dok se provjerava stanje soba.")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = speechOn,
            onCheckedChange = {
                speech.settings(it, mode, incomingLanguage, preferredVoice)
                speechOn = it
                preferences.edit().putBoolean("tts_on_$user", it).apply()
            },
            modifier = Modifier.semantics {
                contentDescription = "Automatski lokalni izgovor novih poruka"
            },
        )
        Text("Lokalni TTS novih poruka (razvojno)")
    }
    Text("Jezik razgovora za ovaj telefon (odaberite isti na oba uređaja):")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("hr-HR" to "Hrvatski", "en-US" to "English", "de-DE" to "Deutsch").forEach { (tag, label) ->
            FilterChip(
                selected = incomingLanguage == tag,
                onClick = {
                    incomingLanguage = tag
                    preferredVoice = null
                    preferences.edit().putString("tts_language_$user", tag).remove("tts_voice_$user").apply()
                },
                label = { Text(label) },
            )
        }
    }
    Text(speechState.status)
    Text("Koriste se samo instalirani lokalni glasovi. Tijekom glasovnog poziva TTS je pauziran. Poruke se ne snimaju.")
    if (speechOn) {
        // Remembered inside the speechOn branch, so switching speech off discards it and the setup
        // section reopens collapsed.
        var voicesExpanded by remember { mutableStateOf(false) }
        TextButton(onClick = { voicesExpanded = !voicesExpanded }) { Text("Postavljanje lokalnih glasova") }
        // Keyed so binding-dependent text refreshes after a voice is assigned.
        key(incomingLanguage, bindingRevision) {
            // True unless both slots have a bound id that appears among the voices currently
            // listed. Example: MALE bound to an installed voice and FEMALE unbound gives missing =
            // true.
            val missing = !listOf(SenderVoice.MALE, SenderVoice.FEMALE).all { slot ->
                val id = voiceBindings.get(incomingLanguage, slot)
                id != null && speechState.voices.any { it.id == id }
            }
            if (missing) {
                Text("Za ovaj jezik još nisu dostupna oba pridružena glasa. Otvorite postavljanje, preslušajte ih i dodijelite oznake. Do tada se koristi zamjenski glas.")
            }
        }
        if (voicesExpanded) {
            Text("Jednokratno postavljanje lokalnih glasova: preslušajte glas pa mu sami dodijelite oznaku. Ovo ne mijenja izbor glasa pošiljatelja.")
            key(incomingLanguage, bindingRevision) {
                listOf(SenderVoice.MALE to "Muški", SenderVoice.FEMALE to "Ženski").forEach { (slot, label) ->
                    val id = voiceBindings.get(incomingLanguage, slot)
                    // Three cases: no binding, a binding to a listed voice (shown as its id), or a
                    // binding to a voice not in the current list.
                    val shown = if (id == null) {
                        "nije pridruženo"
                    } else if (speechState.voices.any { it.id == id }) {
                        id
                    } else {
                        "$id — nije dostupan; pri uporabi slijedi zamjenski glas"
                    }
                    Text("$label: $shown")
                }
            }
            TextButton(
                onClick = {
                    preferredVoice = null
                    preferences.edit().remove("tts_voice_$user").apply()
                    speech.settings(speechOn, mode, incomingLanguage, null)
                },
            ) { Text("Koristi zadani glas") }
            speechState.voices.forEach { available ->
                TextButton(
                    onClick = {
                        preferredVoice = available.id
                        preferences.edit().putString("tts_voice_$user", available.id).apply()
                    },
                ) { Text(available.label) }
                TextButton(
                    onClick = { speech.preview(available.id) },
                    enabled = !callState.hasSession,
                ) { Text("Preslušaj") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = {
                            voiceBindings.assign(incomingLanguage, SenderVoice.MALE, available.id)
                            bindingRevision++
                        },
                    ) { Text("Dodijeli: muški") }
                    TextButton(
                        onClick = {
                            voiceBindings.assign(incomingLanguage, SenderVoice.FEMALE, available.id)
                            bindingRevision++
                        },
                    ) { Text("Dodijeli: ženski") }
                }
            }
        }
        OutlinedButton(onClick = speech::stop) { Text("Zaustavi") }
    }

    OutlinedTextField(
        value = targets,
        onValueChange = { targets = it.take(200) },
        label = { Text("Sudionici: po jedan user_id redom") },
        modifier = Modifier.fillMaxWidth(),
    )
    // Parsed on every composition, and any exception becomes null. This keeps the button disabled,
    // so the !! in its onClick only runs when a list was parsed.
    val parsedInvitees = runCatching { invitees(targets, user) }.getOrNull()
    Button(
        onClick = { controller.create(parsedInvitees!!) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = parsedInvitees != null && !state.busy,
    ) { Text("Otvori sobu") }
    TextButton(onClick = controller::refreshNow, enabled = !state.busy) { Text("Osvježi") }
    state.notice?.let {
        Text(it, color = if (state.noticeIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
    }
    state.rooms.forEach { room ->
        OutlinedButton(
            onClick = { controller.selectRoom(room.id) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !state.busy,
        ) { Text("Soba ${room.id.take(8)} · ${roomStatus(room.status)} · ${room.members.joinToString(", ") { it.user }}") }
    }

    // Without a selected room the panel ends here, so the member list, actions and messages appear
    // only for a selected room.
    val room = state.selected ?: return
    Text("Soba ${room.id.take(8)} — ${roomStatus(room.status)}", style = MaterialTheme.typography.titleLarge)
    room.members.forEach { member ->
        val state = when {
            member.invitation == "pending" -> "pozvan/a"
            member.invitation == "declined" -> "odbijeno"
            member.invitation == "expired" -> "pozivnica istekla"
            member.participating && member.connected -> "prisutan/na u tekstu"
            member.participating -> "privremeno bez veze"
            else -> "izvan sobe"
        }
        Text("${member.user} — $state")
    }
    val own = room.member(user)
    // The action sets are driven by the own member: a pending invitation offers accept or decline,
    // an accepted but non-participating member can join, and a participating member can invite,
    // send and leave.
    if (room.open && own?.invitation == "pending") {
        Button(onClick = { controller.act("accept") }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !state.busy) { Text("Pridruži se") }
        OutlinedButton(onClick = { controller.act("decline") }, enabled = !state.busy) { Text("Odbij") }
    }
    if (room.open && own?.invitation == "accepted" && !own.participating) {
        Button(onClick = { controller.act("join") }, enabled = !state.busy) { Text("Pridruži se razgovoru") }
    }
    if (room.open && own?.participating == true) {
        // single() throws unless exactly one invitee is parsed, so inviting needs exactly one
        // valid id as well as at least one free place.
        val nextInvitee = runCatching { invitees(additional, user).single() }.getOrNull()
        OutlinedTextField(
            value = additional,
            onValueChange = { additional = it.take(64) },
            label = { Text("Pozvati još") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(
            onClick = { controller.invite(nextInvitee!!) },
            enabled = !state.busy && room.freePlaces > 0 && nextInvitee != null,
        ) { Text("Pozovi člana (${room.freePlaces} slobodnih mjesta)") }
        Text(if (state.online) "Tekstualna veza uspostavljena" else "Veza se provjerava — dostava nije potvrđena")
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = messageInput(it) },
            label = { Text("Tekstualna poruka") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Counts code points, so a character outside the BMP counts once: an emoji has length 2
        // but adds 1 toward the 4000 limit.
        if (draft.codePointCount(0, draft.length) >= 4000) Text("Najviše 4.000 znakova po poruci.")
        // Sending is disabled once the view holds 100 messages, as well as while busy or when the
        // draft fails validText.
        val canSend = !state.busy && draft.validText() && state.messages.size < 100
        Button(
            onClick = {
                controller.send(draft, SenderPresentation(mode, senderVoice))
                draft = ""
            },
            enabled = canSend,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("Pošalji") }
        OutlinedButton(onClick = { controller.act("leave") }, enabled = !state.busy) { Text("Napusti") }
    }
    Text("Potvrda dostave znači primitak u aplikaciji, a ne da je osoba pročitala poruku. Maksimalno 100 poruka u memoriji ovog prikaza.")
    state.messages.forEach { message ->
        HorizontalDivider()
        Text(message.speakerLabel, style = MaterialTheme.typography.labelLarge)
        // A message without text shows its state label in place of the body.
        Text(message.text ?: message.state.label)
        if (message.outgoing) {
            Text(message.state.label, style = MaterialTheme.typography.bodySmall)
            // Each recipient's raw delivery status is mapped to a label; any unrecognised value is
            // shown as delivery not yet confirmed.
            message.recipients.forEach { (recipient, status) ->
                Text(
                    "$recipient: ${
                        when (status) {
                            "delivered" -> "primljeno u aplikaciji (nije potvrda čitanja)"
                            "expired" -> "isteklo"
                            "content_lost" -> "sadržaj izgubljen na serveru"
                            "room_closed" -> "soba je zatvorena"
                            "member_left" -> "član je izašao"
                            else -> "dostava još nije potvrđena"
                        }
                    }",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Maps server room status strings to Croatian labels; any other value gives the unknown-state
 * label.
 */
private fun roomStatus(status: String) = when (status) {
    "waiting" -> "čeka odgovor"
    "active" -> "aktivna"
    "grace" -> "čeka povratak sudionika"
    "closed" -> "zatvorena"
    else -> "nepoznato stanje"
}
