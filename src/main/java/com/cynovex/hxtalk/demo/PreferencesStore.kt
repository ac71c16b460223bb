/*
 * Sends every repository call to LocalProfilesStore backed by Android storage.
 */
package com.cynovex.hxtalk.demo

import android.content.Context

class PreferencesStore(context: Context) : PreferencesRepository by LocalProfilesStore(
    AndroidProfileStorage(context)
)
