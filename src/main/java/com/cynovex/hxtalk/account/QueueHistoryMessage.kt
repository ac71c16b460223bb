/*
 * Fixes the operation, peer, text and phone at construction, then queues them when invoked. The
 * message can therefore be passed on and run later.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.history.HistoryDatabase
import com.cynovex.hxtalk.history.HistoryPerson
import kotlinx.coroutines.CoroutineScope

// Queues one direct message in the history database.
private class QueueHistoryMessage(
  private val db: HistoryDatabase,
  private val operation: String,
  private val peer: HistoryPerson,
  private val text: String,
  private val phone: String,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is ignored; only the stored fields decide what is queued.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    db.queueDirect(operation, peer, text, phone)
  }
}
