package com.cynovex.hxtalk.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.contacts.ContactsPermissionPolicy
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.DeviceContactsState
import com.cynovex.hxtalk.contacts.DeviceContactsViewModel
import com.cynovex.hxtalk.contacts.InvitationAction

internal fun emptyAction() = Unit
internal val State<DeviceContactsState>.currentState get() = value
internal var MutableState<Boolean>.isDone
    get() = value
    set(done) { value = done }

/**
 * Returns false when no app can handle the intent or starting it is refused.
 */
private fun handleInvitationAction(
    shareTitle: String,
    context: Context,
    action: InvitationAction,
): Boolean = try {
    val intent = when (action) {
        is InvitationAction.Sms -> Intent(
            Intent.ACTION_SENDTO,
            Uri.parse("smsto:${action.recipient}"),
        ).putExtra("sms_body", action.message)
        is InvitationAction.Share -> Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, action.message)
        }.let { Intent.createChooser(it, shareTitle) }
    }
    context.startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

/**
 * A result only arrives after the dialog was shown, so the request is passed as already made.
 */
internal fun onPermissionResult(controller: DeviceContactsController, activity: Activity, granted: Boolean) = controller.updateAccess(
    ContactsPermissionPolicy.evaluate(
        granted,
        true,
        activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS),
    ),
)
internal fun requestPermission(owner: LifecycleOwner, controller: DeviceContactsController, launcher: ManagedActivityResultLauncher<String, Boolean>, model: DeviceContactsViewModel) {
    // The permission dialog is launched only while the screen is at least started.
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    if (controller.beginPermissionRequest()) {
        try {
            launcher.launch(Manifest.permission.READ_CONTACTS)
            // Marked only after launch returns, so a launch that throws is not recorded as a prior
            // request.
            model.markRequested()
        } catch (_: IllegalStateException) {
            // A launcher that cannot start is treated as a refusal rather than left pending.
            controller.updateAccess(ContactsAccess.DENIED)
        }
    }
}

internal fun synchronizeAccess(
    controller: DeviceContactsController,
    context: Context,
    model: DeviceContactsViewModel,
    activity: Activity,
    retainWhileAccountOpen: Boolean,
    owner: LifecycleOwner,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // While a permission request is in flight, the resume caused by the dialog closing must not
    // re-evaluate access; the launcher result reports it through onPermissionResult instead.
    if (controller.state.value.permissionPending) return
    // Zero is PackageManager.PERMISSION_GRANTED.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == 0
    val access = ContactsPermissionPolicy.evaluate(
        granted,
        model.requestedBefore,
        activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS),
    )
    // While the account stays open, an already granted access is left untouched.
    if (!retainWhileAccountOpen || access != ContactsAccess.GRANTED || controller.state.value.access !=
        ContactsAccess.GRANTED
    ) {
        controller.updateAccess(access)
    }
    // An access that was never requested is asked for right away, without user action.
    if (access == ContactsAccess.NOT_REQUESTED) {
        requestPermission(owner, controller, launcher, model)
    }
}

internal fun observeLifecycle(
    owner: LifecycleOwner,
    controller: DeviceContactsController,
    initialCheckDone: MutableState<Boolean>,
    context: Context,
    model: DeviceContactsViewModel,
    activity: Activity,
    retainWhileAccountOpen: Boolean,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: DisposableEffectScope,
) = with(scope) {
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(controller, initialCheckDone, context, model, activity, retainWhileAccountOpen, owner, launcher, source, event)
    }
    owner.lifecycle.addObserver(observer)
    // The observer is removed first so no late event reopens the screen during disposal.
    onDispose {
        owner.lifecycle.removeObserver(observer)
        controller.closeScreen()
        // Resident data survives disposal only while the account stays open.
        if (!retainWhileAccountOpen) controller.releaseResidentData()
    }
}

internal fun onLifecycleEvent(
    controller: DeviceContactsController,
    initialCheckDone: MutableState<Boolean>,
    context: Context,
    model: DeviceContactsViewModel,
    activity: Activity,
    retainWhileAccountOpen: Boolean,
    owner: LifecycleOwner,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    source: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // Resumes before the initial check has run are ignored, so access is not evaluated twice.
    if (event == Lifecycle.Event.ON_RESUME && initialCheckDone.isDone) {
        synchronizeAccess(controller, context, model, activity, retainWhileAccountOpen, owner, launcher)
        controller.openScreen()
    }
    if (event == Lifecycle.Event.ON_PAUSE) controller.closeScreen()
}

internal fun openAppSettings(context: Context, controller: DeviceContactsController) {
    try {
        // The package URI opens this app's own settings page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        controller.notice(ContactsNotice.EXTERNAL_ACTION_ERROR)
    }
}
