/*
 * Deletes a history section or group off the main thread, then clears the navigation group if it
 * was the deleted one. Any non-cancellation failure sets a user-facing message in problem, and
 * deleting is reset to false on every exit.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteSelectedEntry(
    target: HistoryDeleteTarget,
    navigation: HistoryNavigation,
    database: HistoryDatabase,
    problem: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            database.delete(target.section, target.group)
        }
        if (target.group != null &&
            navigation.section == target.section &&
            navigation.group == target.group
        ) {
            navigation.group = null
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        problem.value = "Brisanje nije uspjelo. Pokušajte ponovno."
    } finally {
        deleting.value = false
    }
}
