/*
 * Declares what a call implementation exposes: start flags and state flows with defaults, a
 * suspending run given a connect callback, and hooks for media connection, recovery and ending.
 */
package com.cynovex.hxtalk.call

import com.cynovex.hxtalk.phase3.ApiFailure

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONException

interface ManagedCall {
    val startWithMicrophone: Boolean get() = false
    val startWithRemoteAudioMuted: Boolean get() = false
    val publicationAllowed: Boolean get() = true
    val outgoingRingback: StateFlow<Boolean> get() = noOutgoingRingback
    val mediaAllowed: StateFlow<Boolean> get() = legacyMediaAllowed
    @Throws(ApiFailure::class, JSONException::class)
    suspend fun run(connect: (String, String) -> Unit)
    fun mediaConnected()
    fun recoverMedia(error: CallError): Boolean = false
    fun end()
}

/**
 * These read-only wrappers have no other holder, so these defaults never change.
 */
private val noOutgoingRingback: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
private val legacyMediaAllowed: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()
