/*
 * Exception carrying a fault and optional code, with fault.name as its message.
 */
package com.cynovex.hxtalk.speech

class SpeechStreamFailure(
    val fault: SpeechFault,
    val code: Int? = null
) : Exception(fault.name)
