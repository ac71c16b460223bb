package com.cynovex.hxtalk.account

import android.util.Log
import com.cynovex.hxtalk.speech.playCreditAlertAudio
import java.util.concurrent.CancellationException

// Plays the credit alert; cancellation rethrows, any other failure is logged and dropped.
internal class CreditAlertPlayer : suspend () -> Unit {
  override suspend fun invoke() {
    try {
      playCreditAlertAudio()
    } catch (error: CancellationException) {
      // Must stay before the Exception clause, which would otherwise swallow cancellation and keep
      // the caller running.
      throw error
    } catch (error: Exception) {
      Log.d(
        "HxCreditAlert",
        "event=pcm_failed",
      )
    }
  }
}
