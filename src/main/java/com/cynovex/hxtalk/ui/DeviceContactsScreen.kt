package com.cynovex.hxtalk.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactInvitationActions
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.DeviceContactsViewModel
import com.cynovex.hxtalk.contacts.InstallInvitation
import com.cynovex.hxtalk.contacts.InvitationAction

// Resolves the contacts controller, keeps the read permission in sync with the
// lifecycle and wires invitation actions into the screen.
@Composable
fun DeviceContactsRoute(
    directoryOverride: DeviceContactsController? = null,
    retainWhileAccountOpen: Boolean = false,
    onSelected: () -> Unit = {},
    onMessage: ((ContactMessageTarget) -> Unit)? = null,
) {
    // Without an activity there is no permission rationale or result launcher, so only a notice is
    // shown and nothing else is set up.
    val activity = LocalActivity.current
    if (activity == null) {
        Text(
            "Imenik je dostupan kada je aplikacija otvorena na telefonu.",
            color = MaterialTheme.colorScheme.onBackground,
        )
        return
    }

    val viewModel: DeviceContactsViewModel = viewModel()
    // An override replaces the view model's controller, but the pending-request gate in
    // requestPermission still belongs to the view model.
    val directory = directoryOverride ?: viewModel.directory
    val state by directory.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Adding an observer to an already started lifecycle delivers onStart at once, so this flag
    // keeps that first onStart from repeating the check LaunchedEffect makes.
    var initialPermissionCheckDone by remember { mutableStateOf(false) }
    val fallbackInvitation = remember { InstallInvitation("", true) }
    val invitationMessage = fallbackInvitation.message(
        stringResource(R.string.contact_invitation_message),
    )
    val shareTitle = stringResource(R.string.contact_invitation_title)
    // Keyed on message, context and title so the actions never capture a stale context or text.
    val invitationActions = remember(invitationMessage, context, shareTitle) {
        ContactInvitationActions(invitationMessage) { action ->
            when (action) {
                is InvitationAction.Sms -> context.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + action.phoneNumber))
                        .putExtra("sms_body", action.message)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                is InvitationAction.Share -> context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, action.message),
                        shareTitle,
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            true
        }
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        directory.synchronizeAccess(
            readGranted = granted,
            rationaleAvailable = activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS),
        )
    }

    // Shows the system prompt only while the screen is in front and no request is pending.
    fun requestPermission() {
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        if (!viewModel.beginPermissionRequest()) return
        launcher.launch(Manifest.permission.READ_CONTACTS)
    }

    fun synchronizeAccess() {
        // Read fresh on each call because the grant can change in system settings, opened through
        // onOpenSettings, while the screen is away.
        val readGranted = directory.readPermissionGranted(context)
        directory.synchronizeAccess(
            readGranted = readGranted,
            rationaleAvailable = activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS),
        )
        // When retainWhileAccountOpen is set, the prompt is never shown automatically; only
        // onRequestPermission can raise it.
        if (!readGranted && !retainWhileAccountOpen) {
            requestPermission()
        }
    }

    LaunchedEffect(directory) {
        synchronizeAccess()
        directory.openScreen()
        // Set only after the first check and openScreen have run, so later onStart calls take the
        // resync path.
        initialPermissionCheckDone = true
    }
    DisposableEffect(owner, directory) {
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                directory.openScreen()
                if (initialPermissionCheckDone) {
                    synchronizeAccess()
                    directory.refresh(readUnchanged = true)
                }
            }

            // Pairs with openScreen in onStart, so every start is balanced by a close.
            override fun onStop(owner: LifecycleOwner) = directory.closeScreen()
        }
        owner.lifecycle.addObserver(observer)
        // Removes the observer so a replaced owner or directory stops receiving callbacks.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // canInviteWithoutInternet is false whenever message() yields null for the fallback
    // invitation.
    DeviceContactsScreen(
        state = state,
        directory = directory,
        canInviteWithoutInternet = invitationMessage != null,
        onRequestPermission = ::requestPermission,
        onOpenSettings = {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        },
        onSendSms = invitationActions::sms,
        onShareInvitation = invitationActions::share,
        onSelected = onSelected,
        onMessage = onMessage,
    )
}
