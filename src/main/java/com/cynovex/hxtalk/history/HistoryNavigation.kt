package com.cynovex.hxtalk.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/**
 * Stanje navigacije povijesti: odabrani odjeljak, grupa i zahtjev praćenja. Promjena prikazane
 * stranice poništava odabir, a stanje se sprema putem `listSaver`.
 */
class HistoryNavigation {
    var section by mutableStateOf<String?>(null)
    var group by mutableStateOf<String?>(null)

    /** Vidi [openDirect]: `0` je mirovanje, rastući broj je zaseban zahtjev praćenja. */
    var followRequest by mutableLongStateOf(0L)

    var page: String? = null
        private set

    fun observePage(value: String) {
        // The first observed page is only recorded, so restored section and group survive it.
        if (page != null && page != value) {
            // Pri promjeni prikazane stranice oba se ključa resetiraju.
            section = null
            group = null
        }
        page = value
    }

    /** Otvara izravni razgovor s primateljem i traži novo praćenje. */
    fun openDirect(peer: String) {
        section = "messages"
        group = "direct:$peer"
        // Incrementing makes reopening the same peer a new request even when section and group are
        // unchanged.
        followRequest += 1
    }

    /** Ugniježđena navigacija zatvara se prije izlaska iz odjeljka. */
    fun close() {
        // Each close pops one level: group first, then section.
        if (group != null) group = null else section = null
    }

    companion object {
    /**
     * Restore yields a fresh navigation for a wrong size, a null or different owner, or an unknown
     * section.
     */
    fun saver(owner: String?): Saver<HistoryNavigation, Any> =
        listSaver(
            save = { navigation ->
                // Spremljeno stanje vezano je uz vlasnika; tuđe ili neispravno stanje se ne vraća.
                listOf(owner.orEmpty(), navigation.section.orEmpty(), navigation.group.orEmpty(), navigation.followRequest.toString(), navigation.page.orEmpty())
            },
            restore = { values ->
                val navigation = HistoryNavigation()
                if (
                    values.size == 5 &&
                    owner != null &&
                    values[0] == owner &&
                    values[1] in setOf("calls", "messages")
                ) {
                    navigation.section = values[1]
                    // Null is saved as an empty string, so blank values restore as null.
                    navigation.group = values[2].ifBlank { null }
                    // An unparseable count falls back to idle `0`.
                    navigation.followRequest = values[3].toLongOrNull() ?: 0L
                    navigation.page = values[4].ifBlank { null }
                }
                navigation
            },
        )
    }
}
