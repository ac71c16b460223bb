/*
 * Renders the text conversation for an account's held call, and renders nothing unless a signed-in
 * account may join that call. Inside a scope keyed by account and call id it remembers a per-call
 * text controller and voice-binding helpers backed by private shared preferences. It registers
 * either a TTS controller or a plain screen token with that controller and mirrors lifecycle start
 * and stop into visibility calls, undoing all of this on dispose. Typed messages and speech
 * captions become ConversationLine items, are merged by ConversationOrdering and are passed to
 * ConversationPane with send, typing and viewport callbacks and a status slot.
 */
package com.cynovex.hxtalk.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.contacts.ParticipantDisplayNames
import com.cynovex.hxtalk.conversations.LocalVoiceBindings
import com.cynovex.hxtalk.conversations.RoomTextKind
import com.cynovex.hxtalk.conversations.RoomTtsController
import com.cynovex.hxtalk.conversations.SenderPresentation
import com.cynovex.hxtalk.demo.DemoViewModel
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.phase3.TestCalling

/**
 * Shows the text conversation of the account's current call once the
 * signed-in account may join the held call.
 */
@Composable
fun AccountCallTextPanel(
    account: AccountViewModel,
    model: DemoViewModel,
    calls: CallViewModel,
    detailsExpanded: Boolean = true,
    onInputStarted: () -> Unit = {},
) {
    // Render only for a signed-in account that may join the held call.
    val calling = account.calling ?: return
    // These flows are collected before the join check, so the panel recomposes when the call,
    // sign-in profile or media status changes and can appear or disappear.
    val callState by calling.state.collectAsStateWithLifecycle()
    val auth by account.controller.state.collectAsStateWithLifecycle()
    val media by calls.state.collectAsStateWithLifecycle()
    val profile by model.demo.state.collectAsStateWithLifecycle()
    val contactState by account.contacts.state.collectAsStateWithLifecycle()
    val stableParticipantNames by account.participantNames.collectAsStateWithLifecycle()
    // Null when no profile is signed in, in which case the check below returns and nothing is
    // shown.
    val stableAccount = auth.profile?.account
    val call = callState.call
    if (stableAccount == null || call == null || !callState.held || !call.mayJoin(stableAccount)) return
    // Remembered state is reset for each account and call.
    key(stableAccount, call.id) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The same preferences file feeds the voice bindings and the locale and voice lookups in the
    // SideEffect below.
    val ttsPreferences = remember {
        context.getSharedPreferences("hx_debug_text_preferences", Context.MODE_PRIVATE)
    }
    // Reads and writes voice binding strings for this account through the preferences file above.
    val bindings = remember(stableAccount) {
        LocalVoiceBindings(
            stableAccount,
            key = { ttsPreferences.getString(it, null) },
            store = { key, value ->
                ttsPreferences.edit().putString(key, value).apply()
            },
        )
    }
    // Read once from the current state value when this scope first composes, so later changes are
    // not observed until the key scope resets.
    val linkedOpaque = remember { TestCalling.get(context).state.value.user }
    // A read-only binding for the linked user: its store lambda discards writes, and it is null
    // when there is no linked user.
    val migration = remember {
        linkedOpaque?.let {
            LocalVoiceBindings(
                it,
                key = { key -> ttsPreferences.getString(key, null) },
                store = { _, _ -> Unit },
            )
        }
    }
    // Created once per account and call pair, because the enclosing key recreates this scope when
    // either changes.
    val controller = remember {
        account.textController(stableAccount, call.id)
    }
    val model by controller.state.collectAsStateWithLifecycle()
    val transcripts by account.transcripts.state.collectAsStateWithLifecycle()
    val transcription = account.soniox
    // True only when messageMode emits exactly true, so a missing transcription service counts as
    // off.
    val spokenEnabled = transcription?.messageMode?.collectAsStateWithLifecycle()?.value == true
    val activity = account.soniox?.activity?.state?.collectAsStateWithLifecycle()?.value.orEmpty()
    // Prefers the soniox status and falls back to the stt status when soniox is absent or its
    // status is null.
    val caption = account.soniox?.status?.collectAsStateWithLifecycle()?.value
        ?: account.stt?.status?.collectAsStateWithLifecycle()?.value
    // rememberUpdatedState lets the SideEffect read the latest approval, which also requires a
    // CONNECTED media session.
    val approved by rememberUpdatedState(
        callState.held && call.mayJoin(stableAccount) &&
            media.status == ConnectionStatus.CONNECTED
    )
    // No room TTS controller is created here, so the TTS paths below stay inactive.
    val tts = remember<RoomTtsController?> { null }
    // Stays null while tts is null, so the stop row at the end never shows.
    val speech = tts?.state?.collectAsStateWithLifecycle()?.value
    // single requires exactly one participant entry for this account and throws otherwise; the
    // value "TEXT" maps to TEXT and any other mode maps to HEARING.
    val mode = if (call.participants.single { it.account == stableAccount }.mode == "TEXT") {
        ParticipationMode.TEXT
    } else ParticipationMode.HEARING
    // Identifies this screen to the controller when no TTS is attached.
    val fallbackScreen = remember { Any() }
    // Restarts when the controller, TTS or lifecycle owner changes; speech(tts) is passed first,
    // then the initial visibility is taken from whether the lifecycle is at least STARTED.
    DisposableEffect(controller, tts, lifecycle) {
        account.soniox?.activity?.visible(lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        controller.speech(tts)
        if (tts != null) {
            controller.speechVisible(tts, lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        } else {
            controller.attachScreen(
                fallbackScreen,
                lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            )
        }
        // Only ON_START and ON_STOP matter: each sets activity visibility and the visibility of
        // whichever object was attached, speech or screen, to true or false.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) account.soniox?.activity?.visible(true)
            if (event == Lifecycle.Event.ON_STOP) account.soniox?.activity?.visible(false)
            if (tts != null && event == Lifecycle.Event.ON_START) controller.speechVisible(tts, true)
            if (tts != null && event == Lifecycle.Event.ON_STOP) controller.speechVisible(tts, false)
            if (tts == null && event == Lifecycle.Event.ON_START) controller.screenVisible(fallbackScreen, true)
            if (tts == null && event == Lifecycle.Event.ON_STOP) controller.screenVisible(fallbackScreen, false)
        }
        lifecycle.lifecycle.addObserver(observer)
        // Reverses the setup: removes the observer, hides activity, detaches the same object that
        // was attached, and closes the TTS if one exists.
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            account.soniox?.activity?.visible(false)
            if (tts != null) controller.detachSpeech(tts) else controller.detachScreen(fallbackScreen)
            tts?.close()
        }
    }
    // Runs after every successful recomposition. Locale lookup order is the account key, then the
    // linked user's key with default "hr-HR"; with neither stored the result is "hr-HR", and a
    // null linked user yields the key "tts_language_null".
    SideEffect {
        tts?.voiceCall(media.hasSession)
        tts?.settings(
            on = approved,
            participation = mode,
            locale = ttsPreferences.getString("tts_language_$stableAccount", null)
                ?: ttsPreferences.getString(
                "tts_language_$linkedOpaque",
                "hr-HR",
            ) ?: "hr-HR",
            selectedVoice = ttsPreferences.getString("tts_voice_$stableAccount", null) ?: ttsPreferences.getString(
                "tts_voice_$linkedOpaque",
                null,
            ),
        )
    }
    val rooms = model.rooms
    LaunchedEffect(rooms.map { it.id }) {
    }
    val displayProfile = profile.preferences
    // Display names are built from the profile name, the stable participant names merged with
    // local contact registrations, and the phones this account may see.
    val names = call.displayNames(
        stableAccount,
        displayProfile.name,
        stableParticipantNames.merge(
            stableAccount,
            ParticipantDisplayNames.local(contactState, account.contacts::registration),
        ),
        stableParticipantNames.allowedPhones(stableAccount),
    )
    // Ids combine author and message id; transcript messages get a "Govor — " prefix, a null text
    // falls back to the state label, and only outgoing messages carry a status.
    val messageLines = model.messages.map { message ->
        ConversationLine(
            id = "${message.author}:${message.id}",
            author = buildString {
                if (message.kind == RoomTextKind.TRANSCRIPT) append("Govor — ")
                append(ParticipantDisplayNames.messageAuthor(message.author, stableAccount, names))
            },
            text = message.text ?: message.state.label,
            status = if (message.outgoing) message.state.label else null,
        )
    }
    // The "caption:" id prefix keeps caption ids apart from message ids; non-final captions that
    // pass the filter carry the "Prepoznavanje…" status.
    val captionLines = transcripts
        // With message mode on, only final captions are shown.
        .filter { !spokenEnabled || it.final }
        .map { caption ->
        ConversationLine(
            id = "caption:${caption.author}:${caption.id}",
            author = buildString {
                append("Govor — ")
                append(ParticipantDisplayNames.messageAuthor(caption.author, stableAccount, names))
            },
            text = caption.text,
            status = if (caption.final) null else "Prepoznavanje…",
        )
        }
    // Remembered for the lifetime of this keyed scope, so ordering state carries across
    // recompositions of the same call.
    val ordering = remember { ConversationOrdering() }
    // Typed messages and captions are merged oldest first.
    val lines = ordering.oldestFirst(messageLines + captionLines)
    // Sending needs the messaging link online and fewer than 100 messages, so at 100 messages the
    // input is disabled.
    ConversationPane(
        lines = lines,
        canSend = model.online && model.messages.size < 100,
        onSend = { text ->
            account.soniox?.sent()
            controller.send(text, SenderPresentation(mode, model.senderVoice))
        },
            onTyping = { active -> account.soniox?.activity?.typing(active) },
            onViewport = remember { { value ->
                android.util.Log.d(
                    "HxConversation",
                    "offered=${value.offered} laid_out=${value.laidOut} first=${value.first} last=${value.last} newest=${value.newestVisible} following=${value.following} user_scrolling=${value.userScrolling} height=${value.height}",
                )
            } },
        status = {
        if (detailsExpanded) {
            // Typing and activity indicators appear only when details are expanded, and an author
            // with no known name shows as "Sudionik".
            ConversationActivity(
                items = activity.map {
                    ActivityIndicatorLine(
                        author = it.author,
                        name = names[it.author] ?: "Sudionik",
                        kind = it.kind,
                    )
                },
                self = stableAccount,
            )
        }
        if (!model.online && model.notice == null) Text("Povezivanje poruka…")
        model.notice?.takeIf { detailsExpanded || model.noticeIsError }?.let {
            // Error notices show even when collapsed; other notices show only when expanded and
            // use the onSurfaceVariant color.
            Text(it, color = if (model.noticeIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        caption?.takeIf {
            // When collapsed, routine readiness statuses are hidden.
            detailsExpanded || it !in setOf(
                "Govor i čitanje poruka su spremni",
                "Govor i čitanje poruka dostupni su tijekom poziva",
            )
        }?.let {
            // The caption is shown as small text after the readiness filter above.
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
        if (mode == ParticipationMode.HEARING) {
            // The TTS status row needs hearing mode plus both a TTS controller and its speech
            // state; the button calls the controller's stop.
            tts?.let { owner -> speech?.let { status ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(status.status, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = owner::stop, content = { Text("Zaustavi") })
                }
            } }
        }
    }, onInputStarted = onInputStarted)
    }
}
