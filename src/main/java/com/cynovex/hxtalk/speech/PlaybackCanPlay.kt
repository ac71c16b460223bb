/*
 * Wraps SonioxCallSpeech.canPlay for one binding, version and audio version as a no-argument
 * check.
 */
package com.cynovex.hxtalk.speech

internal class PlaybackCanPlay(private val speech: SonioxCallSpeech, private val target: SpeechBinding, private val version: Int, private val audioVersion: Long) : () -> Boolean { override fun invoke() = speech.canPlay(target, version, audioVersion) }
