/*
 * Provides the delayed body of a SonioxCallSpeech backoff recovery job, which restarts setup or
 * capture.
 */
package com.cynovex.hxtalk.speech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Acts only while the recoveryJob field still refers to this job.
 */
internal suspend fun SonioxCallSpeech.runRecovery(scope: CoroutineScope, wait: Long, minimum: Long, target: SpeechBinding, version: Int) { delay(maxOf(wait, minimum)); synchronized(this@runRecovery) { if (recoveryJob === scope.coroutineContext[Job]) { recoveryJob = null; if (allowed(target, version) && !permanentFailure) { if (config == null) startSetup(target, version) else if (microphone) { paused = false; updateCapture(); mutable.value = "Govor i \u010ditanje poruka su spremni" } } } } }
