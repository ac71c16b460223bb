package com.cynovex.hxtalk.incoming

/** Platform-independent incoming-call presentation mode. */
enum class IncomingPresentationMode { SYSTEM, VISIBLE }
