/*
 * Ties the contacts controller to the view model's lifetime and keeps one persisted flag recording
 * whether contacts permission was ever requested.
 */
package com.cynovex.hxtalk.contacts

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

internal class DeviceContactsViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val history = application.getSharedPreferences("hxtalk_contacts_permission", Context.MODE_PRIVATE)
    val directory = DeviceContactsController(
        source = AndroidDeviceContactsSource(application),
        scope = viewModelScope,
    )

    /**
     * Reads false until markRequested stores true in this private preferences file, so the flag
     * survives process restarts.
     */
    val requestedBefore: Boolean get() = history.getBoolean("requested", false)
    fun markRequested() { history.edit { putBoolean("requested", true) } }

    /**
     * Stops the controller, which runs on viewModelScope, once the view model is cleared.
     */
    override fun onCleared() = directory.leave()
}
