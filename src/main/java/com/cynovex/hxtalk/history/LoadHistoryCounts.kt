/*
 * Returns the database's pair of counts unchanged; all work happens in counts().
 */
package com.cynovex.hxtalk.history

internal fun loadHistoryCounts(database: HistoryDatabase): Pair<Int, Int> = database.counts()
