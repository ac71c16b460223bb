package com.cynovex.hxtalk.incoming

import android.content.Context
import android.os.SystemClock
import com.cynovex.hxtalk.account.AuthApi
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthTestProfile
import com.cynovex.hxtalk.account.AuthTestProfiles
import com.cynovex.hxtalk.account.CallSetupJournal
import com.cynovex.hxtalk.account.IncomingSessions

fun incomingContext(context: Context): IncomingContext {
    CallSetupJournal.initialize(context)
    val profile = AuthTestProfile.INTERNET_PILOT
    val origin = AuthTestProfiles.origin(profile, "https://127.0.0.1:29443", true)
    // The profile is fixed to INTERNET_PILOT above, so this flag is always true here.
    val https = AuthHttps(origin, null, profile == AuthTestProfile.INTERNET_PILOT)
    val session = IncomingSessions.get(context, profile, origin, AuthApi(https))
    // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock changes
    // cannot skew the API's timing.
    return IncomingContext(origin, profile, session, IncomingApi(session, https) { SystemClock.elapsedRealtime() })
}
