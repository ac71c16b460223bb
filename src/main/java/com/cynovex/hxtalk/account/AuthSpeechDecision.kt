/*
 * Pairs an optional speech binding with a stop reason that is always set.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.speech.SpeechBinding
import com.cynovex.hxtalk.speech.SpeechStop

data class AuthSpeechDecision(val binding: SpeechBinding?, val stop: SpeechStop)
