package com.cynovex.hxtalk.history

import java.util.concurrent.CancellationException

/** Result of a local history read: its value, or unavailable when the read failed. */
sealed class HistoryLoad<out T> {
    data class Ready<T>(val value: T) : HistoryLoad<T>()
    data object Unavailable : HistoryLoad<Nothing>()
}

fun historyIsEmpty(
    phase: HistoryLoadPhase,
    rows: Int,
    pending: Int,
): Boolean {
    // Negative counts throw rather than counting as empty.
    require(rows >= 0 && pending >= 0)
    return phase == HistoryLoadPhase.READY && rows == 0 && pending == 0
}

/**
 * Bilo koji izuzetak pri lokalnom čitanju vodi u vidljivo stanje nedostupnosti umjesto
 * propagiranja; otkazivanje se prosljeđuje dalje.
 */
suspend fun <T> loadHistory(onFailure: (Exception) -> Unit = {}, load: suspend () -> T): HistoryLoad<T> =
    try {
        HistoryLoad.Ready(load())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onFailure(error)
        HistoryLoad.Unavailable
    }
