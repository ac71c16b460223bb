package com.cynovex.hxtalk.registration

internal enum class RegistrationAssurance { NONE, LOCAL_DEMO_ONLY }
