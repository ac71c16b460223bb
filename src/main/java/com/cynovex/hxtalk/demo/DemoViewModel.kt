/*
 * Builds the demo and registration controllers on one shared preferences store. It re-syncs the
 * demo after registration steps change that store.
 */
package com.cynovex.hxtalk.demo

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cynovex.hxtalk.registration.RegistrationController
import com.cynovex.hxtalk.registration.RegistrationFactory

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = PreferencesStore(application)
    val demo = DemoController(preferences, viewModelScope)
    /**
     * Registration takes its time from elapsedRealtime, a monotonic clock unaffected by wall-clock
     * changes.
     */
    val registration: RegistrationController = RegistrationFactory.create(preferences) { SystemClock.elapsedRealtime() }
    fun confirmRegistrationCode(code: String) {
        registration.confirmCode(code)
        // The refresh runs after confirmation, so the demo sees any preferences that registration
        // has updated.
        demo.refreshPreferences()
    }
    fun signOut(): Boolean {
        // A failed sign-out returns false without resetting the demo session.
        if (!registration.signOut()) return false
        demo.resetDemoSession()
        return true
    }
    fun finishRegistration() {
        registration.finishProfile()
        demo.refreshPreferences()
    }
}
