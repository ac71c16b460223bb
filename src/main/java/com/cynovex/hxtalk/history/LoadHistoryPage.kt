/*
 * Loads one history page off the main thread and resolves a display label for each person in it,
 * returning the slice, the labels and any pending items together.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableIntState
import com.cynovex.hxtalk.incoming.IncomingAndroidStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadHistoryPage(
    database: HistoryDatabase,
    section: String,
    navigation: HistoryNavigation,
    limit: MutableIntState,
    selfName: String,
    names: IncomingAndroidStore,
): Triple<HistorySlice, Map<String, String>, List<Triple<String, HistoryPerson, String>>> = withContext(Dispatchers.IO) {
    val slice = database.browse(section, navigation.group, limit.intValue)
    // distinctBy keeps the first occurrence of each id, so a person who appears in several rows is
    // labelled only once.
    val people = slice.rows.flatMap { it.people }.distinctBy { it.id }
    val labels = people.associate { person ->
        person.id to if (person.id == database.owner) selfName else names.displayName(person.id, person.profileName)
    }
    // Only the "messages" section reads legacy pending entries; every other section gets an empty
    // list.
    val pending = if (section == "messages") database.legacyPending() else emptyList()
    Triple(slice, labels, pending)
}
