/*
 * Marks every group in the rows currently held in state as read for the given section, up to the
 * through value.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun markSectionRead(
    database: HistoryDatabase,
    section: String,
    rows: MutableState<List<HistoryEntry>>,
    through: MutableLongState,
) {
    database.markRead(section, rows.value.map { it.group }, through.longValue)
}
