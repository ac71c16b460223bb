package com.cynovex.hxtalk.registration

/** The server account that a confirmed SMS code signs in to. */
internal data class ServerAccount(
    val profile: ServerProfile
)
