package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AuthTestProfile
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide state shared by all callers; starts closed (AccountDevelopmentButton opens it) with
 * the INTERNET_PILOT profile.
 */
internal object AccountNavigation {
    val open = MutableStateFlow(false)
    val profile = MutableStateFlow(AuthTestProfile.INTERNET_PILOT)
}
