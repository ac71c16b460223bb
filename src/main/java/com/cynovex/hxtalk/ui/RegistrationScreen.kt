/*
 * Chooses the app's entry screen and runs the registration flow. HxTalkRoot first tries two early
 * routes, then shows a debug-only development page, the main DemoApp once the registration step is
 * COMPLETE, or RegistrationScreen otherwise. RegistrationScreen keeps only small UI flags of its
 * own. It draws the RegistrationState it is given and hands most user actions to
 * RegistrationController, so what appears on screen follows the state's step. While the code step
 * is shown, a coroutine refreshes the resend countdown every second, and back presses go to either
 * editPhone or cancel depending on the step. registrationError turns each error value into the
 * text shown under the form.
 */
package com.cynovex.hxtalk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynovex.hxtalk.BuildConfig
import com.cynovex.hxtalk.call.CallInteractionPolicy
import com.cynovex.hxtalk.demo.DemoViewModel
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.registration.PhoneCountry
import com.cynovex.hxtalk.registration.RegistrationController
import com.cynovex.hxtalk.registration.RegistrationError
import com.cynovex.hxtalk.registration.RegistrationPurpose
import com.cynovex.hxtalk.registration.RegistrationState
import com.cynovex.hxtalk.registration.RegistrationStep
import com.cynovex.hxtalk.ui.theme.talkOrange
import kotlinx.coroutines.delay

@Composable
fun HxTalkRoot(viewModel: DemoViewModel, callViewModel: CallViewModel) {
    // When either early route returns true, the root composes nothing else in this pass, so those
    // routes take priority over registration and the development page.
    if (accountDevelopmentRoute(viewModel, callViewModel)) return
    if (testCallingRoute(callViewModel)) return
    val state by viewModel.registration.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the development flag across activity recreation, so a rotation does
    // not drop the user back into registration.
    var developmentOpen by rememberSaveable { mutableStateOf(false) }
    val callState by callViewModel.state.collectAsStateWithLifecycle()
    // Keyed on hasSession, this sets the flag when a call session appears, so the development page
    // stays open after the session ends until the user leaves it.
    LaunchedEffect(callState.hasSession) { if (callState.hasSession) developmentOpen = true }
    // Leaving only clears the flag when keepCallScreen returns false for this call state;
    // otherwise the development page stays.
    val leaveDevelopment = {
        if (!CallInteractionPolicy.keepCallScreen(false, callState)) developmentOpen = false
    }
    // The page shows whenever a call session exists, even if the flag is false, and never in a
    // non-debug build.
    if (BuildConfig.DEBUG && (developmentOpen || callState.hasSession)) {
        BackHandler(onBack = leaveDevelopment)
        Scaffold(
            topBar = {
                Column(
                    Modifier.statusBarsPadding().padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    TextButton(leaveDevelopment) { Text("Razvojni ulaz") }
                    Text("Razvojni ulaz", style = MaterialTheme.typography.headlineSmall)
                }
            }
        ) { padding ->
            Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.TopStart
            ) { DevelopmentPage(callViewModel) }
        }
    } else if (state.step == RegistrationStep.COMPLETE) {
        // The sign-out callback disconnects the call only when signOut reports success, and
        // returns that same Boolean to DemoApp.
        DemoApp(viewModel, callViewModel, viewModel.registration::startPhoneChange, {
            val signedOut = viewModel.signOut()
            if (signedOut) callViewModel.disconnect()
            signedOut
        })
    } else Surface(
        Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        // The trailing lambda is the development entry; outside debug builds it does nothing.
        RegistrationScreen(
            viewModel.registration,
            state,
            viewModel::finishRegistration,
            viewModel::confirmRegistrationCode
        ) { if (BuildConfig.DEBUG) developmentOpen = true }
    }
}

@Composable
private fun RegistrationScreen(
    c: RegistrationController,
    s: RegistrationState,
    finish: () -> Unit,
    confirmCode: (String) -> Unit,
    onDevelopment: () -> Unit
) {
    var countryPickerOpen by remember { mutableStateOf(false) }
    // Keyed on the step, so the typed code resets to empty whenever the step changes, for example
    // on leaving CODE for PROFILE and coming back.
    var code by remember(s.step) { mutableStateOf("") }
    // Back is handled on every step except WELCOME, UNAVAILABLE and COMPLETE, where the press
    // passes on to the system. CODE and PROFILE return to phone editing; other handled steps, such
    // as PHONE and UNKNOWN_PROFILE, cancel the flow.
    BackHandler(
        enabled = s.step !in listOf(
            RegistrationStep.WELCOME,
            RegistrationStep.UNAVAILABLE,
            RegistrationStep.COMPLETE
        )
    ) { if (s.step == RegistrationStep.CODE || s.step == RegistrationStep.PROFILE) c.editPhone() else c.cancel() }
    // Refreshes the resend countdown every second while the code step is shown.
    LaunchedEffect(s.step) {
        // Here s is the value captured when the effect launched, so the loop does not notice a
        // step change itself. It stops because the step key changes, which cancels the coroutine
        // during delay, and the relaunched effect skips the loop for any step other than CODE.
        while (s.step == RegistrationStep.CODE) {
            c.refreshCountdown()
            delay(1_000)
        }
    }
    // imePadding together with verticalScroll keeps the focused field reachable above the keyboard
    // on small screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("HX Talk", fontSize = 36.sp, color = talkOrange, fontWeight = FontWeight.Bold)
            Text(
                "HEAR • TEXT • TALK",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                letterSpacing = 3.sp
            )
        }
        // UNAVAILABLE shows only this notice: it gets no action buttons, no cancel button, and
        // back presses are not handled.
        if (s.step == RegistrationStep.UNAVAILABLE) {
            Text("Registracija još nije dostupna", style = MaterialTheme.typography.headlineSmall)
            Text("Ova verzija čeka povezivanje s CYNOVEX poslužiteljem za stvarnu SMS registraciju. Lokalna demo potvrda ovdje nije omogućena.")
        } else {
            Card(Modifier.fillMaxWidth()) {
                Text("Demo verzija: profil ostaje samo na ovom uređaju.", Modifier.padding(16.dp))
            }
            // Steps with no case here, such as COMPLETE, render only the header and the notice
            // card.
            when (s.step) {
                RegistrationStep.WELCOME -> {
                    TestCallingButton()
                    AccountDevelopmentButton()
                    Text("Dobro došli", style = MaterialTheme.typography.headlineSmall)
                    Text("Prijavite se u profil spremljen na ovom uređaju ili postavite novi demo profil. Povrat profila s drugog uređaja još nije dostupan.")
                    RegistrationButton("Prijavi se", true, c::startSignIn)
                    OutlinedButton(
                        c::startNewUser,
                        Modifier.fillMaxWidth().heightIn(56.dp)
                    ) { Text("Novi korisnik") }
                    // The development entry and its note are compiled into the layout only for
                    // debug builds.
                    if (BuildConfig.DEBUG) {
                        OutlinedButton(
                            onDevelopment,
                            Modifier.fillMaxWidth().heightIn(56.dp)
                        ) { Text("Razvoj") }
                        Text("Samo za debug: administratorski dodijeljeni testni pristupi, bez registracije broja i PIN-a.")
                    }
                }

                RegistrationStep.PHONE -> {
                    // The title depends on why the phone is being entered, while the field and
                    // button below are the same for all three purposes.
                    Text(
                        when (s.purpose) {
                            RegistrationPurpose.REGISTER -> "Postavite svoj profil"
                            RegistrationPurpose.SIGN_IN -> "Prijavi se"
                            RegistrationPurpose.CHANGE_PHONE -> "Promijeni broj telefona"
                        },
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    if (s.purpose == RegistrationPurpose.CHANGE_PHONE) {
                        Text("Stari broj ostaje spremljen dok novi ne potvrdite testnim kodom.")
                    }
                    OutlinedButton(
                        { countryPickerOpen = true },
                        Modifier.fillMaxWidth().heightIn(56.dp)
                    ) {
                        // The country button shows the current selection with its calling code;
                        // tapping it opens the picker dialog defined after the column.
                        Text("Država: ${s.country.label} (+${s.country.callingCode})")
                    }
                    // The value comes straight from state and each edit goes to setPhone, so what
                    // is shown is whatever the controller stores. The field is marked as an error
                    // only for a PHONE error.
                    OutlinedTextField(
                        s.phoneInput,
                        c::setPhone,
                        Modifier.fillMaxWidth(),
                        label = { Text("Broj telefona") },
                        supportingText = { Text("Bez pozivnog broja države") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        isError = s.error == RegistrationError.PHONE
                    )
                    // Only blank input is blocked here; any format check is left to requestCode.
                    RegistrationButton("Pošalji kod", s.phoneInput.isNotBlank(), c::requestCode)
                }

                RegistrationStep.CODE -> {
                    Text(
                        if (s.purpose ==
                            RegistrationPurpose.CHANGE_PHONE
                        ) "Potvrdite novi broj" else "Unesite testni SMS kod",
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text("Broj: ${s.phoneE164}")
                    // The hint can be null, and then the label ends with an empty value.
                    val hint = c.testCodeHint
                    Text("Lokalni testni kod: ${hint ?: ""}", color = talkOrange, fontWeight = FontWeight.Bold)
                    Text("Nije poslana SMS poruka. Kod vrijedi 5 minuta; nakon 5 pogrešnih pokušaja zatražite novi demo kod.")
                    // Only the digits 0 to 9 are kept, up to six, so pasting "12-34 567" leaves
                    // "123456".
                    OutlinedTextField(
                        code,
                        { v ->
                            code =
                                v.filter { it in ('0'..'9') }.take(6)
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("Kod") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    // Enabled only at exactly six digits. The field is cleared after the callback,
                    // so a rejected code has to be typed again.
                    RegistrationButton(
                        "Potvrdi kod",
                        code.length == 6
                    ) {
                        confirmCode(code)
                        code = ""
                    }
                    // Resend is enabled only when the countdown reaches zero. The typed code is
                    // cleared before requesting a new one, so an old code is not submitted against
                    // the new one.
                    OutlinedButton(
                        {
                            code = ""
                            c.resendCode()
                        },
                        Modifier.fillMaxWidth().heightIn(56.dp),
                        enabled = s.resendSeconds == 0
                    ) {
                        // With resendSeconds at 42 the button shows the wait label with 42 s; at 0
                        // it shows the resend label.
                        Text(if (s.resendSeconds > 0) "Ponovno slanje za ${s.resendSeconds} s" else "Ponovno pošalji kod")
                    }
                    TextButton(c::editPhone) { Text("Uredi broj") }
                }

                RegistrationStep.UNKNOWN_PROFILE -> {
                    Text("Profil nije pronađen", style = MaterialTheme.typography.headlineSmall)
                    Text("Za ovaj broj nema lokalno spremljenog demo profila na ovom uređaju. Možete postaviti novi profil. Postavke drugog broja neće se preuzeti.")
                    // This creates a profile for the entered number when no profile was found,
                    // instead of returning to the start.
                    RegistrationButton(
                        "Postavi novi demo profil",
                        true,
                        c::createUnknownProfile
                    )
                }

                RegistrationStep.PROFILE -> {
                    Text("Kako vas drugi vide?", style = MaterialTheme.typography.headlineSmall)
                    Text("Testni kod je prihvaćen samo lokalno. Broj nije verificiran na poslužitelju.")
                    // The name is bound to state the same way as the phone field; setName receives
                    // every edit.
                    OutlinedTextField(
                        s.name,
                        c::setName,
                        Modifier.fillMaxWidth(),
                        label = { Text("Ime") },
                        singleLine = true
                    )
                    Text("Način sudjelovanja", fontWeight = FontWeight.Bold)
                    // One full-width row per ParticipationMode entry. The RadioButton's own click
                    // is null, so the whole row handles the tap through setMode.
                    ParticipationMode.entries.forEach {
                        OutlinedButton(
                            { c.setMode(it) },
                            Modifier.fillMaxWidth().heightIn(56.dp)
                        ) {
                            // The radio shows as selected only for the mode currently stored in
                            // state.
                            RadioButton(s.mode == it, null)
                            Text(it.label, Modifier.padding(start = 12.dp))
                        }
                    }
                    // Enabled once the name has a non-blank character; finishing goes through the
                    // view model rather than the controller.
                    RegistrationButton(
                        "Završi registraciju",
                        s.name.isNotBlank(),
                        finish
                    )
                    Text(
                        "Završava se samo lokalno demo postavljanje profila.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    TextButton(c::editPhone) { Text("Uredi broj") }
                }

                else -> Unit
            }
            // Cancel appears on every step that reaches here except WELCOME, so it is also offered
            // on CODE and PROFILE next to the edit-number button.
            if (s.step !in listOf(RegistrationStep.WELCOME, RegistrationStep.UNAVAILABLE)) {
                TextButton(
                    c::cancel,
                    Modifier.fillMaxWidth().heightIn(48.dp)
                ) { Text("Odustani") }
            }
            // Any current error is shown as text below the form, whatever the step.
            s.error?.let {
                Text(
                    registrationError(it),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
    // The picker is built outside the scrolling column as a dialog. Its open flag uses plain
    // remember, so it closes if the activity is recreated.
    if (countryPickerOpen) AlertDialog(
        onDismissRequest = { countryPickerOpen = false },
        confirmButton = { TextButton({ countryPickerOpen = false }) { Text("Zatvori") } },
        title = { Text("Odaberite državu") },
        text = {
            LazyColumn {
                // Choosing a country stores it through selectCountry and closes the dialog in the
                // same tap; dismissing or tapping the close button leaves the selection unchanged.
                items(PhoneCountry.entries.toList()) { country ->
                    TextButton(
                        {
                            c.selectCountry(country)
                            countryPickerOpen = false
                        },
                        Modifier.fillMaxWidth()
                    ) { Text("${country.label} (+${country.callingCode})") }
                }
            }
        }
    )
}

/**
 * Shared primary action button: full width, at least 58 dp tall, with larger text, enabled only by
 * the flag passed in.
 */
@Composable
private fun RegistrationButton(label: String, enabled: Boolean, action: () -> Unit) =
    Button(
        action,
        Modifier.fillMaxWidth().heightIn(58.dp),
        enabled = enabled
    ) { Text(label, fontSize = 18.sp) }

/**
 * The when is used as an expression over the enum without an else branch, so adding a
 * RegistrationError value will not compile until it gets a message here.
 */
private fun registrationError(error: RegistrationError) = when (error) {
    RegistrationError.PHONE ->
        "Provjerite broj i odabranu državu. Unesite broj bez dodatnog lokalnog prefiksa nakon međunarodnog pozivnog broja."

    RegistrationError.CODE_FORMAT -> "Unesite točno šest znamenki."
    RegistrationError.CODE_WRONG -> "Testni kod nije ispravan. Pokušajte ponovno."
    RegistrationError.CODE_EXPIRED -> "Testni kod je istekao. Zatražite novi kod."
    RegistrationError.CODE_LOCKED ->
        "Previše pogrešnih pokušaja. Zatražite novi kod nakon odbrojavanja."

    RegistrationError.WAIT -> "Pričekajte kraj odbrojavanja prije ponovnog slanja."
    RegistrationError.NAME -> "Unesite ime bez kontrolnih znakova."
    RegistrationError.STORAGE -> "Profil nije spremljen. Pokušajte ponovno."
    RegistrationError.PHONE_IN_USE ->
        "Za taj broj već postoji drugi lokalni profil. Prijavite se u njega zasebno."

    RegistrationError.SESSION -> "Prijava više nije aktivna. Odustanite i ponovno se prijavite."
}
