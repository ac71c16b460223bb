package com.cynovex.hxtalk.account

// Prefers a pending bootstrap profile, otherwise loads the profile from the session.
suspend fun restoreProfile(controller: AccountController): AuthProfile? = controller.incomingBootstrap() ?: controller.session.profile()
