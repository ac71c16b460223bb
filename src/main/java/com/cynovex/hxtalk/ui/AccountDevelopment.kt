/*
 * Puts a development-only account flow over the app's other screens: the button and
 * closeAccountDevelopment flip the shared AccountNavigation.open flag, and accountDevelopmentRoute
 * draws the flow only while the build flag is on and that flag is true. AccountFlow follows the
 * AccountController's state and picks a startup screen, a sign-in form for the current
 * AccountStep, or the signed-in home. On the code-entry steps it also hides the window from
 * screenshots and ticks the controller every second. The home switches between conversation,
 * contacts and settings pages and keeps push registration alive while started. Incoming-call
 * actions and message notifications from elsewhere in the app open the flow and are carried out on
 * the conversation page, which shows a locked answer, a history section, the call panel or the
 * lobby, in that order of priority.
 */
package com.cynovex.hxtalk.ui

import android.Manifest
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynovex.hxtalk.BuildConfig
import com.cynovex.hxtalk.MainActivity
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountCallContract
import com.cynovex.hxtalk.account.AccountCalling
import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.account.AccountController
import com.cynovex.hxtalk.account.AccountState
import com.cynovex.hxtalk.account.AccountStep
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthProfile
import com.cynovex.hxtalk.account.NamePublicationStatus
import com.cynovex.hxtalk.call.CallInteractionPolicy
import com.cynovex.hxtalk.call.CallRuntime
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.contacts.ContactLobby
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.demo.DemoPage
import com.cynovex.hxtalk.demo.DemoViewModel
import com.cynovex.hxtalk.history.HistoryHomeActions
import com.cynovex.hxtalk.history.HistoryNavigation
import com.cynovex.hxtalk.history.HistoryPerson
import com.cynovex.hxtalk.history.HistoryScreen
import com.cynovex.hxtalk.history.NotificationMessageComposer
import com.cynovex.hxtalk.incoming.IncomingActions
import com.cynovex.hxtalk.incoming.IncomingCompactBanner
import com.cynovex.hxtalk.incoming.LockedAnswerGrant
import com.cynovex.hxtalk.incoming.LockedCallUi
import com.cynovex.hxtalk.incoming.keepIncomingRegistered
import com.cynovex.hxtalk.incoming.observeIncomingCalls
import com.cynovex.hxtalk.registration.PhoneCountry
import com.cynovex.hxtalk.ui.theme.talkOrange
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Opens the account sign-in over the registration and test-calling screens. */
@Composable
fun AccountDevelopmentButton() {
    // With the build flag off the entry point is not drawn at all; accountDevelopmentRoute checks
    // the same flag, so the flow can't appear in such a build even if open is set elsewhere.
    if (!BuildConfig.ACCOUNT_AUTH_DEVELOPMENT_ENABLED) return
    OutlinedButton(
        onClick = { AccountNavigation.open.value = true },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("account-development-open"),
    ) { Text("Prijava HX Talk računom") }
}

/** Gives the screen back to the other routes; a signed-in account stays signed in. */
fun closeAccountDevelopment() {
    // Only the shared flag is cleared; the AccountViewModel keyed by profile name is left alone,
    // so reopening while its owner lives reuses it.
    AccountNavigation.open.value = false
}

/** Shows the account flow once AccountNavigation is opened and returns whether it took the screen. */
@Composable
fun accountDevelopmentRoute(vm: DemoViewModel, callVM: CallViewModel): Boolean {
    // open is a shared state flow, so any code that sets AccountNavigation.open recomposes this
    // route.
    val open by AccountNavigation.open.collectAsStateWithLifecycle()
    // A message notification's extras open the account flow; its home then shows the thread.
    val historyRequest = (LocalActivity.current as? MainActivity)?.historyRequest?.collectAsStateWithLifecycle()?.value
    // Keyed on the request, so each new non-null request opens the flow again even after the user
    // closed it; a null request leaves the flag as it is.
    LaunchedEffect(historyRequest) { if (historyRequest != null) AccountNavigation.open.value = true }
    // So does an answer, call-back or message chosen on the incoming-call screen.
    val incomingAction by IncomingActions.pending.collectAsStateWithLifecycle()
    // Same rule for incoming-call actions: a pending one forces the flow open, and its clearing
    // does not close it.
    LaunchedEffect(incomingAction) { if (incomingAction != null) AccountNavigation.open.value = true }
    // Both effects above are registered before this early return, so requests can still open the
    // flow while it is closed; returning false lets the caller draw its own route instead.
    if (!BuildConfig.ACCOUNT_AUTH_DEVELOPMENT_ENABLED || !open) return false
    val profile by AccountNavigation.profile.collectAsStateWithLifecycle()
    // The key holds the profile name, so switching AccountNavigation.profile builds a separate
    // AccountViewModel from that profile's factory rather than reusing the previous profile's
    // instance.
    val account: AccountViewModel = viewModel(key = "account-${profile.name}", factory = AccountViewModel.factory(profile))
    Surface(
        Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { AccountFlow(account, vm, callVM) }
    // True tells the caller that this route has taken the whole screen.
    return true
}

/**
 * Chooses what the account flow shows from the controller's state and owns the effects that must
 * live exactly as long as the flow is composed.
 */
@Composable
private fun AccountFlow(account: AccountViewModel, vm: DemoViewModel, callVM: CallViewModel) {
    val controller = account.controller
    val state by controller.state.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    val owner = LocalLifecycleOwner.current
    // Firebase phone verification runs through the started activity.
    DisposableEffect(owner, activity, account) {
        // Attaching on every ON_START means an activity that is stopped and started again, or
        // recreated, is attached anew before verification continues.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) activity?.let(account.firebasePhone::attach)
        }
        owner.lifecycle.addObserver(observer)
        // The disposable receives the owner, observer, activity and gateway; its dispose runs when
        // the flow leaves composition or any of the three keys changes.
        GatewayDetachDisposable(owner, observer, activity, account.firebasePhone)
    }
    // Closing the flow drops its unfinished steps; a configuration change keeps them.
    DisposableEffect(activity, controller) { ConfigurationLeaveDisposable(activity, controller) }
    // restore runs once per controller when the flow is first composed; the startup screen gets
    // the same function as its retry action.
    LaunchedEffect(controller) { controller.restore() }
    // Exactly the three steps where a code is typed; every other step skips the secure flag and
    // the tick loop.
    if (state.step in setOf(AccountStep.PHONE_CODE, AccountStep.EMAIL_CODE, AccountStep.CHANGE_EMAIL_CODES)) {
        // Codes stay out of screenshots and the recent-apps preview.
        DisposableEffect(activity) {
            // The flag is set on entering a code step; because the whole block stops composing
            // when the step leaves this set, WindowSecureDisposable is disposed at that moment.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            WindowSecureDisposable(activity)
        }
        // Keyed on the step, so moving from one code step to another restarts the loop; the loop
        // has no exit of its own and stops only when the effect is cancelled.
        LaunchedEffect(state.step) {
            while (true) {
                controller.tick()
                delay(1_000)
            }
        }
    }
    // These effects start as soon as the profile carries an account, on any step rather than only
    // HOME, and restart when the account changes.
    state.profile?.account?.let { user -> SignedInEffects(account, user) }
    // Always enabled on this screen, so system back never leaves the flow except through back's
    // own mapping.
    BackHandler { back(controller, state.step) }
    when (state.step) {
        // The problem is turned into text only when present; the retry action is offered only
        // while no request is running.
        AccountStep.RESTORE -> AccountStartupScreen(state.problem?.let(::accountProblem), !state.busy, controller::restore)
        AccountStep.HOME -> AccountHome(account, vm, callVM, state)
        else -> AccountForm(state) { AccountStepContent(controller, state) }
    }
}

/**
 * System back by step: PHONE_CODE returns to phone entry, EMAIL_CODE and both email-change steps
 * cancel their email work, SECURITY returns home, and every other step, including PHONE,
 * PROTECTION, CONTACTS and HOME, closes the whole flow.
 */
private fun back(controller: AccountController, step: AccountStep) = when (step) {
    AccountStep.PHONE_CODE -> controller.editPhone()
    AccountStep.EMAIL_CODE -> controller.cancelEmail()
    AccountStep.SECURITY -> controller.home()
    AccountStep.CHANGE_EMAIL, AccountStep.CHANGE_EMAIL_CODES -> controller.cancelEmailChange()
    else -> closeAccountDevelopment()
}

/** Calls, contact changes and the contact directory follow the signed-in account. */
@Composable
private fun SignedInEffects(account: AccountViewModel, user: String) {
    // Follows the signed-in account's lifecycle: call visibility and the contact observer are tied
    // to start and stop of the screen.
    val owner = LocalLifecycleOwner.current
    val calling = account.calling
    // calling may be null; then the observer still exists but updates nothing.
    DisposableEffect(owner, calling, user) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Start and stop set visible to true and false, so the calling object sees the
                // screen as visible only between those two events.
                Lifecycle.Event.ON_START -> calling?.visible(true)
                Lifecycle.Event.ON_STOP -> calling?.visible(false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        AccountCallingVisibilityDisposable(owner, observer, calling)
    }
    // The ref holds the unregister function returned by contactsSource.observe across
    // recompositions without causing one; it is remembered per account and user, so a new user
    // gets an empty holder.
    val contactsObserver = remember(account, user) { Ref.ObjectRef<(() -> Unit)?>() }
    DisposableEffect(owner, account, user) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The previous registration is undone first, so two ON_START events with no
                    // ON_STOP between them can't leave two observers feeding contactsChanged.
                    contactsObserver.element?.invoke()
                    contactsObserver.element = account.contactsSource.observe(account.contacts::contactsChanged)
                }
                Lifecycle.Event.ON_STOP -> {
                    // On stop the unregister function is called and dropped, so no contact changes
                    // are delivered while the screen is stopped.
                    contactsObserver.element?.invoke()
                    contactsObserver.element = null
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        ContactsLeaveDisposable(owner, observer, account)
    }
    // Keyed only on the holder, so the function still held when the composable leaves, or when a
    // new holder is remembered for another user, is handed to UnregisterDisposable on dispose.
    DisposableEffect(contactsObserver) { UnregisterDisposable(contactsObserver) }
}

@Composable
private fun AccountForm(state: AccountState, content: @Composable ColumnScope.() -> Unit) {
    // imePadding comes before verticalScroll, so the form shrinks above the keyboard and its
    // fields can still be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Brand() }
        content()
        // Every form step shows the current problem under its own content, in addition to any
        // field marked with isError.
        state.problem?.let { Text(accountProblem(it), color = MaterialTheme.colorScheme.error) }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
private fun ColumnScope.AccountStepContent(controller: AccountController, state: AccountState) {
    // Every action on the form is gated by ready, so nothing can be sent twice while a request is
    // in flight.
    val ready = !state.busy
    // Typed codes survive a configuration change but are reset whenever the step changes, because
    // the step is the key; going from PHONE_CODE to PROTECTION starts the next code field empty.
    var code by rememberSaveable(state.step) { mutableStateOf("") }
    var emailCode by rememberSaveable(state.step) { mutableStateOf("") }
    when (state.step) {
        AccountStep.PHONE -> {
            // Plain remember, so a configuration change closes the country dialog.
            var picker by remember { mutableStateOf(false) }
            Text("Prijava računom", style = MaterialTheme.typography.headlineSmall)
            Text("Unesite svoj broj telefona. Poslat ćemo vam SMS kod za potvrdu.")
            OutlinedButton({ picker = true }, Modifier.fillMaxWidth().heightIn(56.dp), enabled = ready) {
                Text("Država: ${state.country.label} (+${state.country.callingCode})")
            }
            OutlinedTextField(
                state.phoneInput,
                controller::setPhone,
                Modifier.fillMaxWidth(),
                enabled = ready,
                label = { Text("Broj telefona") },
                supportingText = { Text("Bez pozivnog broja države") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                isError = state.problem == AuthProblem.PHONE,
            )
            // Only a non-blank input is required here; a number the controller rejects comes back
            // as AuthProblem.PHONE, which marks the field above.
            AccountButton("Pošalji kod", ready && state.phoneInput.isNotBlank(), controller::requestPhone)
            TextButton(::closeAccountDevelopment) { Text("Natrag") }
            // Picking a country sets it and closes the dialog in a single tap; dismissing closes
            // without a change.
            if (picker) CountryDialog({ picker = false }) { controller.country(it); picker = false }
        }
        AccountStep.PHONE_CODE -> {
            Text("Unesite SMS kod", style = MaterialTheme.typography.headlineSmall)
            Text("Kod je poslan na broj ${state.phone}.")
            CodeField(code, "Kod") { code = it }
            // Exactly six digits are needed, which CodeField's cap also enforces; the field is
            // cleared after sending, so a wrong code has to be retyped.
            AccountButton("Potvrdi kod", ready && code.length == 6) { controller.confirmPhone(code); code = "" }
            // The typed code is cleared before asking for a new one, so an old code is not
            // confirmed against the new send.
            ResendButton(state) { code = ""; controller.resend() }
            TextButton(controller::editPhone, enabled = ready) { Text("Uredi broj") }
        }
        AccountStep.PROTECTION -> {
            Text("Zaštitite račun", style = MaterialTheme.typography.headlineSmall)
            Text("Dodajte e-mail adresu za oporavak računa ako ostanete bez broja telefona. Ovaj korak možete preskočiti.")
            EmailField(controller, state)
            AccountButton("Pošalji kod na e-mail", ready && state.emailInput.isNotBlank(), controller::requestEmail)
            OutlinedButton(controller::skipEmail, Modifier.fillMaxWidth().heightIn(56.dp), enabled = ready) { Text("Preskoči") }
        }
        AccountStep.EMAIL_CODE -> {
            Text("Potvrdite e-mail", style = MaterialTheme.typography.headlineSmall)
            Text("Unesite kod poslan na ${state.emailInput.trim()}.")
            CodeField(code, "Kod") { code = it }
            AccountButton("Potvrdi kod", ready && code.length == 6) { controller.confirmEmail(code); code = "" }
            ResendButton(state) { code = ""; controller.resend() }
            TextButton(controller::skipEmail, enabled = ready) { Text("Preskoči") }
            TextButton(controller::cancelEmail, enabled = ready) { Text("Natrag") }
        }
        AccountStep.CONTACTS -> {
            // The launcher must be registered during composition, so it exists only while this
            // step is shown; both the permission result and the Ne sada button reach
            // contactsResult, the latter always with false.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), controller::contactsResult)
            Text("Vaši kontakti", style = MaterialTheme.typography.headlineSmall)
            Text("HX Talk može pokazati koji vaši kontakti već imaju račun. Imenik ostaje na telefonu, a brojevi se provjeravaju tek kad to dopustite.")
            AccountButton(stringResource(R.string.contacts_permission_grant), ready) { launcher.launch(Manifest.permission.READ_CONTACTS) }
            OutlinedButton({ controller.contactsResult(false) }, Modifier.fillMaxWidth().heightIn(56.dp), enabled = ready) { Text("Ne sada") }
        }
        AccountStep.SECURITY -> {
            // With no recovery email the button needs a typed address; with one already set no
            // field is shown and the same requestEmail is called as it stands.
            val email = state.profile?.email
            Text("Sigurnost računa", style = MaterialTheme.typography.headlineSmall)
            Text("Broj telefona: ${state.profile?.phone.orEmpty()}")
            Text(email?.let { "E-mail za oporavak: $it" } ?: "E-mail za oporavak nije dodan.")
            if (email == null) EmailField(controller, state)
            AccountButton(if (email == null) "Dodaj e-mail" else "Promijeni e-mail", ready && (email != null || state.emailInput.isNotBlank()), controller::requestEmail)
            TextButton(controller::home, enabled = ready) { Text("Natrag") }
        }
        AccountStep.CHANGE_EMAIL -> {
            Text("Nova e-mail adresa", style = MaterialTheme.typography.headlineSmall)
            Text("Promjenu potvrđujete kodom poslanim na vaš telefon i kodom poslanim na novu adresu.")
            EmailField(controller, state)
            AccountButton("Pošalji kodove", ready && state.emailInput.isNotBlank(), controller::requestEmailChange)
            TextButton(controller::cancelEmailChange, enabled = ready) { Text("Odustani") }
        }
        AccountStep.CHANGE_EMAIL_CODES -> {
            Text("Potvrdite promjenu", style = MaterialTheme.typography.headlineSmall)
            Text("Nova adresa: ${state.emailInput.trim()}")
            CodeField(code, "Kod iz SMS-a") { code = it }
            CodeField(emailCode, "Kod iz e-maila") { emailCode = it }
            // Both codes must have six digits; both fields are cleared after sending.
            AccountButton("Potvrdi promjenu", ready && code.length == 6 && emailCode.length == 6) {
                controller.confirmEmailChange(code, emailCode)
                code = ""
                emailCode = ""
            }
            // Resending here requests the whole email change again rather than calling resend, and
            // clears both typed codes first.
            ResendButton(state) { code = ""; emailCode = ""; controller.requestEmailChange() }
            TextButton(controller::cancelEmailChange, enabled = ready) { Text("Odustani") }
        }
        // These two steps are drawn by AccountFlow itself, so nothing is added here.
        AccountStep.RESTORE, AccountStep.HOME -> Unit
    }
}

/**
 * The shared full-width primary button of the form steps, at least 58 dp tall with 18 sp text.
 */
@Composable
private fun AccountButton(label: String, enabled: Boolean, action: () -> Unit) =
    Button(action, Modifier.fillMaxWidth().heightIn(58.dp), enabled = enabled) { Text(label, fontSize = 18.sp) }

/** Keeps the ASCII digits only, six at most. */
@Composable
private fun CodeField(value: String, label: String, onChange: (String) -> Unit) = OutlinedTextField(
    value,
    { typed -> onChange(typed.filter { it in '0'..'9' }.take(6)) },
    Modifier.fillMaxWidth(),
    label = { Text(label) },
    singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
)

/**
 * Shared by PROTECTION, SECURITY and CHANGE_EMAIL; edits go straight to the controller, so the
 * address typed here is the one the code steps show later from state.emailInput.
 */
@Composable
private fun EmailField(controller: AccountController, state: AccountState) = OutlinedTextField(
    state.emailInput,
    controller::setEmail,
    Modifier.fillMaxWidth(),
    enabled = !state.busy,
    label = { Text("E-mail adresa") },
    singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    isError = state.problem == AuthProblem.EMAIL,
)

/**
 * Disabled while busy or while the countdown is above zero; with retrySeconds 30 it reads "Ponovno
 * slanje za 30 s" and stays disabled until the count reaches 0.
 */
@Composable
private fun ResendButton(state: AccountState, resend: () -> Unit) =
    OutlinedButton(resend, Modifier.fillMaxWidth().heightIn(56.dp), enabled = !state.busy && state.retrySeconds == 0) {
        Text(if (state.retrySeconds > 0) "Ponovno slanje za ${state.retrySeconds} s" else "Ponovno pošalji kod")
    }

/**
 * Lists every PhoneCountry entry; Zatvori and an outside tap both close without a choice.
 */
@Composable
private fun CountryDialog(onDismiss: () -> Unit, onPick: (PhoneCountry) -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onDismiss) { Text("Zatvori") } },
    title = { Text("Odaberite državu") },
    text = {
        LazyColumn {
            items(PhoneCountry.entries.toList()) { country ->
                TextButton({ onPick(country) }, Modifier.fillMaxWidth()) { Text("${country.label} (+${country.callingCode})") }
            }
        }
    },
)

/**
 * A when over the enum with no else, so adding an AuthProblem value fails to compile until it gets
 * a message here.
 */
private fun accountProblem(problem: AuthProblem): String = when (problem) {
    AuthProblem.CONFIGURATION -> "Prijava trenutačno nije dostupna na ovom uređaju."
    AuthProblem.NETWORK -> "Veza nije uspjela. Provjerite internet i pokušajte ponovno."
    AuthProblem.PHONE -> "Provjerite broj i odabranu državu."
    AuthProblem.EMAIL -> "Unesite ispravnu e-mail adresu."
    AuthProblem.CODE -> "Kod nije ispravan. Pokušajte ponovno."
    AuthProblem.EXPIRED -> "Kod je istekao. Zatražite novi kod."
    AuthProblem.WAIT -> "Pričekajte kraj odbrojavanja prije novog pokušaja."
    AuthProblem.SESSION -> "Prijava je istekla. Prijavite se ponovno."
    AuthProblem.STORAGE -> "Prijavu nije moguće spremiti na ovaj uređaj."
    AuthProblem.RESPONSE -> "Poslužitelj je vratio neočekivan odgovor. Pokušajte ponovno."
    AuthProblem.EMAIL_CHANGE_UNAVAILABLE -> "E-mail za oporavak još nije dostupan uz ovu prijavu."
    AuthProblem.SIGNUP_FULL -> "Testna prijava trenutačno je popunjena. Pokušajte kasnije."
}

/** The signed-in shell: Razgovor, Kontakti and Postavke. */
@Composable
private fun AccountHome(account: AccountViewModel, vm: DemoViewModel, callVM: CallViewModel, state: AccountState) {
    // Nothing is drawn until the profile is present.
    val profile = state.profile ?: return
    val user = profile.account
    // The page survives configuration changes and starts at the conversation for each account.
    var page by rememberSaveable(user) { mutableStateOf(DemoPage.CONVERSATION) }
    var contactMessage by remember(user) { mutableStateOf<ContactMessageTarget?>(null) }
    // Saved with a saver built for this user and keyed by it, so another account starts with fresh
    // navigation.
    val navigation = rememberSaveable(user, saver = HistoryNavigation.saver(user)) { HistoryNavigation() }
    // Every page change is reported to navigation by the page's name.
    LaunchedEffect(navigation, page) { navigation.observePage(page.name) }
    val main = LocalActivity.current as? MainActivity
    // Pending history requests from MainActivity are handled per user; the callback switches to
    // the conversation page and reports that page to navigation.
    LaunchedEffect(main, user) {
        main?.let { openHistoryRequest(it, account, user, navigation) { page = DemoPage.CONVERSATION; navigation.observePage(page.name) } }
    }
    // While the home is started, push registration is kept and the call and message inboxes fetched.
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying the registration effect on user and mode restarts it when either changes.
    val mode = vm.demo.state.collectAsStateWithLifecycle().value.preferences.mode
    LaunchedEffect(user, mode) {
        // repeatOnLifecycle cancels the block on stop and runs it again on start; configuredOrigin
        // must be set here, since a null value throws.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { keepIncomingRegistered(context, account.configuredOrigin!!, user, mode) }
    }
    // An incoming-call action is carried out on the conversation page; an answer given on the locked
    // screen shows only its call there.
    val incomingAction by IncomingActions.pending.collectAsStateWithLifecycle()
    // Any pending incoming action moves the home to the conversation page, where
    // AccountConversationPage carries it out.
    LaunchedEffect(incomingAction) { if (incomingAction != null) { page = DemoPage.CONVERSATION; navigation.observePage(page.name) } }
    val locked by LockedCallUi.state.collectAsStateWithLifecycle()
    // When LockedCallUi holds a grant and this activity owns it, only the conversation page for
    // that grant is drawn, with no bars and a page callback that does nothing, and the rest of the
    // home is skipped.
    locked?.takeIf { LockedCallUi.owns(main) }?.let { AccountConversationPage(account, vm, callVM, profile, navigation, it) {}; return }
    // Back from contacts or settings returns to the conversation; on the conversation page back
    // falls through to AccountFlow's handler.
    BackHandler(enabled = page != DemoPage.CONVERSATION) { page = DemoPage.CONVERSATION }
    val topBar = @Composable {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.brand), fontSize = 24.sp, color = talkOrange, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Falls back to the phone number when no display name has been set.
            Text(profile.displayName ?: profile.phone, style = MaterialTheme.typography.bodyMedium)
        }
    }
    AppAdaptiveScaffold(
        regularTopBar = topBar,
        regularBottomBar = { DemoNavigationBar(page) { page = it } },
        sideNavigation = { AppNavigationRail(page) { page = it } },
        compactTopBar = topBar,
    ) {
        when (page) {
            // The contacts page uses the account's directory; choosing a contact returns to the
            // conversation, and asking to message one opens the composer below.
            DemoPage.CONTACTS -> DeviceContactsRoute(
                directoryOverride = account.contacts,
                retainWhileAccountOpen = true,
                onSelected = { page = DemoPage.CONVERSATION },
                onMessage = { contactMessage = it },
            )
            DemoPage.SETTINGS -> AccountSettingsPage(account, state, profile)
            else -> AccountConversationPage(account, vm, callVM, profile, navigation) { page = it }
        }
    }
    // A contact's first message is written here; once queued, its thread opens.
    contactMessage?.let { target ->
        NotificationMessageComposer(
            HistoryPerson(target.account), target.localName,
            send = { _, text, operation -> account.queueContactMessage(target, text, operation) },
            onClose = { contactMessage = null },
        ) {
            // The page change is observed first, so it doesn't reset the thread opened here.
            page = DemoPage.CONVERSATION
            navigation.observePage(page.name)
            navigation.openDirect(target.account)
        }
    }
}

/**
 * Shows one view by priority, a locked answer, an open history section, the held call's panel, or
 * the lobby; the effects above those branches run whichever view is shown.
 */
@Composable
private fun AccountConversationPage(
    account: AccountViewModel,
    vm: DemoViewModel,
    callVM: CallViewModel,
    profile: AuthProfile,
    navigation: HistoryNavigation,
    lockedAnswer: LockedAnswerGrant? = null,
    onPage: (DemoPage) -> Unit,
) {
    val user = profile.account
    val calling = account.calling
    // Without calling, a remembered default AccountCallingState flow is collected so the page
    // still composes with no call.
    val callState by (calling?.state ?: remember { MutableStateFlow(AccountCallingState()) }).collectAsStateWithLifecycle()
    val media by callVM.state.collectAsStateWithLifecycle()
    val local by account.participantNames.collectAsStateWithLifecycle()
    val demo by vm.demo.state.collectAsStateWithLifecycle()
    val contacts by account.contacts.state.collectAsStateWithLifecycle()
    // The history database is fetched once per user, not on every recomposition.
    val database = remember(user) { account.history(user) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val activity = LocalActivity.current as? ComponentActivity
    val call = callState.call
    // Participant names are built only while there is a call; otherwise the map is empty.
    val names = call?.displayNames(user, profile.displayName.orEmpty(), local.merge(user, emptyMap()), local.allowedPhones(user)).orEmpty()
    // The contact directory is told whether a call is held each time that changes.
    LaunchedEffect(callState.held) { account.contacts.setConversationActive(callState.held) }
    // A call starts only with a ComponentActivity host; the mode name and a callback preparing
    // CallRuntime on that host go to calling.begin.
    fun begin(targets: List<String>, incoming: AccountCall?) {
        val host = activity ?: return
        calling?.begin(targets, incoming, demo.preferences.mode.name) { CallRuntime.get(context).prepare(host, it) }
    }
    val origin = account.configuredOrigin.orEmpty()
    // Keyed on the whole calling state, so incoming-call observation runs again on each change of
    // it.
    LaunchedEffect(callState) { observeIncomingCalls(context, user, callState, origin) }
    // What the incoming-call screen asked for: an answer waits until the calls monitor shows the call
    // (a verified answer is adopted at once), a call-back dials the peer, a message opens its thread.
    var notificationMessage by remember(user) { mutableStateOf<HistoryPerson?>(null) }
    val incomingAction by IncomingActions.pending.collectAsStateWithLifecycle()
    // Keyed on the action, connection and call, so an answer that had to wait is tried again when
    // the call appears or the connection returns.
    LaunchedEffect(incomingAction, callState.online, call) {
        val action = incomingAction?.takeIf { it.account == user } ?: return@LaunchedEffect
        // An answer for a call that is not current yet adopts a verified answer if one is found,
        // prepares the incoming call and returns without consuming; once the monitor shows a call
        // whose id equals action.call it falls through to begin.
        if (action.action == "answer" && call?.id != action.call) {
            IncomingActions.takeVerified(origin, action, SystemClock.elapsedRealtime())
                ?.let { calling?.adoptVerifiedIncoming(action.account, action.session, it.call) }
            calling?.prepareIncoming(action.account, action.session, action.call)
            return@LaunchedEffect
        }
        // Answers and call-backs wait for a connection and stay pending until then; a message
        // never waits.
        if (action.action != "message" && !callState.online) return@LaunchedEffect
        when (action.action) {
            "answer" -> if (call!!.incoming(user)) begin(emptyList(), call)
            "callback" -> action.target?.let { begin(listOf(it), null) }
            "message" -> action.target?.let { navigation.openDirect(it); notificationMessage = HistoryPerson(it, action.targetName) }
        }
        // Consumed only after being handled; an answer whose call is not incoming for this user
        // starts nothing but is still consumed.
        IncomingActions.consume(action)
    }
    // A message chosen on a call's notification is written over its thread.
    notificationMessage?.let { peer ->
        NotificationMessageComposer(
            peer, peer.profileName.orEmpty(),
            send = { person, text, operation -> account.queueHistoryMessage(person, text, operation) },
            onClose = { notificationMessage = null },
        )
    }
    // A locked answer draws its own screen; the call panel inside it appears only once the screen
    // reports ready and both calling and a call exist.
    if (lockedAnswer != null && activity != null) {
        val auth by account.controller.state.collectAsStateWithLifecycle()
        LockedConversationScreen(activity, lockedAnswer, auth, callState, { ready ->
            if (ready && calling != null && call != null) AccountCallPanel(account, vm, callVM, calling, callState, call, user, names, media)
        }) {}
        return
    }

    // An open history section takes precedence over the call panel; back closes the section first.
    if (navigation.section != null) {
        BackHandler(onBack = navigation::close)
        HistoryScreen(
            database = database,
            navigation = navigation,
            account = account,
            localNames = local.merge(user, emptyMap()),
            selfName = profile.displayName.orEmpty(),
            callsAvailable = calling != null,
            activeCallId = call?.id,
            onCallback = { id, peer -> scope.launch { callbackAndNavigate(account, id, peer, navigation, vm) } },
        )
        return
    }
    // The panel replaces the lobby only while the call is held and not yet in a terminal status.
    if (calling != null && call != null && callState.held && !call.terminal) {
        AccountCallPanel(account, vm, callVM, calling, callState, call, user, names, media)
        return
    }
    // If ContactLobby.slots throws, three empty slots are shown instead.
    val slots = remember(contacts) { runCatching { ContactLobby.slots(contacts) }.getOrElse { List(3) { null } } }
    AdaptiveLobbyPage(
        title = "Novi razgovor",
        beforeParticipants = {
            if (call != null && call.incoming(user)) {
                // Shown only for a call incoming to this user; the inviter's name falls back to
                // "Dolazni poziv" when unknown.
                IncomingCompactBanner(
                    name = names[call.inviter(user)] ?: "Dolazni poziv",
                    available = callState.online,
                    onAccept = { begin(emptyList(), call) },
                    onReject = { calling?.reject(call) },
                    onReply = { navigation.openDirect(call.inviter(user)) },
                )
            }
            HistoryHomeActions(database, navigation)
        },
        participants = { spacing ->
            ParticipantCards(
                demo.preferences.copy(name = profile.displayName ?: demo.preferences.name),
                slots,
                spacing,
                onProfile = { onPage(DemoPage.SETTINGS) },
                onSlot = { onPage(DemoPage.CONTACTS) },
            )
        },
        afterParticipants = {
            val selected = contacts.selected.map { it.serverUserId }
            Button(
                onClick = { scope.launch { account.contacts.resolveSelected(selected)?.let { begin(it, null) } } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = calling != null && selected.isNotEmpty() && callState.online && !callState.held && !callState.ending,
            ) { Text(stringResource(R.string.lobby_start_conversation)) }
            callState.problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (callState.leaveRetryRequired) {
                // Offered only while leaving the previous conversation needs another try.
                OutlinedButton({ calling?.retryLeave() }, Modifier.fillMaxWidth()) { Text("Ponovi izlazak iz razgovora") }
            }
            AccountTestCredits(account)
        },
    )
}

@Composable
private fun AccountCallPanel(
    account: AccountViewModel,
    vm: DemoViewModel,
    callVM: CallViewModel,
    calling: AccountCalling,
    callState: AccountCallingState,
    call: AccountCall,
    user: String,
    names: Map<String, String>,
    media: CallState,
) {
    // Disclosure state is kept per user and call, so a new call starts from its own state.
    var disclosure by rememberCallPanelDisclosure(user, call.id)
    var inviting by rememberSaveable(call.id) { mutableStateOf(false) }
    // The phase restarts at WAITING for each call and is advanced by CallPreparationPolicy on
    // every change of calling or media state.
    var phase by remember(call.id) { mutableStateOf(CallPreparationPhase.WAITING) }
    LaunchedEffect(callState, media) { phase = CallPreparationPolicy.next(phase, callState, user, media) }
    // Only invited, accepted and joined participants count; statuses joined, invited and left give
    // 2.
    val count = call.participants.count { it.status in setOf("invited", "accepted", "joined") }
    // True only when exactly one participant entry belongs to this user and its mode is HEARING;
    // none or several give null from singleOrNull and so false.
    val hearing = call.participants.singleOrNull { it.account == user }?.mode == "HEARING"
    val ready = CallPreparationPolicy.ready(callState, user, media)
    Column(Modifier.fillMaxSize()) {
        CallControlsBar(
            expanded = disclosure.expanded,
            onToggle = { disclosure = disclosure.toggle() },
            count = count,
            hearing = hearing,
            media = media,
            onRoute = callVM::selectAudioRoute,
            canLeave = call.canLeave,
            onLeave = calling::leave,
            onEnd = calling::stop,
            canInvite = call.canInvite,
            inviteEnabled = !callState.inviting && !callState.ending,
            onInvite = { inviting = true },
            endAll = !call.canLeave,
            creditContent = { modifier -> AccountTestCredits(account, compact = true, modifier = modifier, participants = count) },
        )
        callState.problem?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error) }
        if (callState.mediaRetryRequired) {
            OutlinedButton(calling::retryMedia, Modifier.fillMaxWidth().padding(horizontal = 20.dp)) { Text("Pokušaj ponovno") }
        }
        CallDetailsPanel(disclosure.expanded) {
            // Slots are built with no extra contacts and empty ones dropped; a known participant
            // name wins over the slot contact's name.
            AccountCallContract.slots(call, user, emptyList()).filterNotNull().forEach {
                Text("${names[it.contact.id] ?: it.contact.name} · ${it.status.label}", Modifier.padding(horizontal = 20.dp))
            }
            // The microphone switch is offered only to a HEARING user; the row handles the tap,
            // since the Switch has no change callback, and both share the same enablement rule.
            if (hearing) {
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        media.microphoneEnabled,
                        enabled = CallInteractionPolicy.canChangeMicrophone(media),
                        role = Role.Switch,
                        onValueChange = remember(callVM) { SetMicrophoneEnabledReference(callVM) },
                    ).padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(if (media.microphoneEnabled) R.string.mic_on else R.string.mic_off), Modifier.weight(1f))
                    Switch(media.microphoneEnabled, null, enabled = CallInteractionPolicy.canChangeMicrophone(media))
                }
            }
            AccountCreditsExhaustionNotice(account)
        }
        // Typing in the text panel reports activity, together with the ready flag, to the
        // disclosure state.
        AccountCallTextPanel(account, vm, callVM, detailsExpanded = disclosure.expanded) {
            disclosure = disclosure.activity(ready, localInput = true)
        }
    }
    if (inviting) AddCallParticipantDialog(account, call, user, names) { inviting = false }
    // The preparation screen shows only in the SHOWING phase, listing every other participant's
    // name, and cancelling it stops the call.
    CallPreparationScreen(phase == CallPreparationPhase.SHOWING, names.filterKeys { it != user }.values.joinToString(), calling::stop)
}

@Composable
private fun AccountSettingsPage(account: AccountViewModel, state: AccountState, profile: AuthProfile) {
    val controller = account.controller
    val user = profile.account
    val publication by account.profileNames.state.collectAsStateWithLifecycle()
    // Starts from the profile's display name and is kept per user across configuration changes.
    var name by rememberSaveable(user) { mutableStateOf(profile.displayName.orEmpty()) }
    var refused by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Moj profil", style = MaterialTheme.typography.headlineSmall)
        Text("Broj telefona: ${profile.phone}")
        OutlinedTextField(
            name,
            { name = it.take(64); refused = false },
            Modifier.fillMaxWidth(),
            label = { Text("Ime koje drugi vide") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )
        // publish returning false marks the name as refused; the button stays disabled while a
        // save is running.
        OutlinedButton(
            { refused = !account.profileNames.publish(user, name.trim()) },
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = publication?.status != NamePublicationStatus.SAVING,
        ) { Text("Spremi ime") }
        // Status is read only when the publication belongs to this user, so another account's
        // result is not shown.
        val status = publication?.takeIf { it.account == user }?.status
        // A refusal wins over any status; statuses other than the three listed show no text.
        when {
            refused -> Text("Ime nije moguće spremiti. Provjerite ga i pokušajte ponovno.")
            status == NamePublicationStatus.SAVING -> Text("Spremanje…")
            status == NamePublicationStatus.SAVED -> Text("Ime je spremljeno.")
            status == NamePublicationStatus.LOCAL_ONLY -> Text("Ime nije spremljeno na poslužitelju. Pokušajte ponovno.")
        }
        Text("Jezik govora", fontWeight = FontWeight.Bold)
        AccountProfileLanguage(account, user) {}
        AccountProfileVoice(account, user) {}
        // Action objects are remembered per controller, so the click handlers stay the same
        // between recompositions.
        OutlinedButton(
            remember(controller) { OpenSecurityAction(controller) },
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.busy,
        ) { Text("Sigurnost računa") }
        SignOutConfirmationButton(enabled = !state.busy, onSignOut = remember(controller) { LogoutAction(controller) }, outlined = true)
        state.problem?.let { Text(accountProblem(it), color = MaterialTheme.colorScheme.error) }
        // Leaves the flow without signing out; sign-out is only through the confirmation button
        // above.
        TextButton(::closeAccountDevelopment) { Text("Zatvori") }
    }
}
