/*
 * Exception whose message is fixed to "MICROPHONE", with no cause.
 */
package com.cynovex.hxtalk.call

internal class InitialMicrophoneFailure : Exception("MICROPHONE")
