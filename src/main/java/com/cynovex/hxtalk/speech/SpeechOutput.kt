/*
 * Closable sink for audio bytes, where networkStats does nothing by default.
 */
package com.cynovex.hxtalk.speech

internal interface SpeechOutput : AutoCloseable {
  fun write(bytes: ByteArray, size: Int)
  fun complete()
  fun stop()
  fun networkStats(receivedBytes: Int, maxReadMs: Long) {}
}
