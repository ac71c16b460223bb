/*
 * Validated choice of what a history delete covers, either a whole section or one messages
 * conversation, with the confirmation texts derived from that choice.
 */
package com.cynovex.hxtalk.history

data class HistoryDeleteTarget(
    val section: String, val group: String? = null
) {
    init {
        require(section in setOf("calls", "messages"))
        // Only messages may be narrowed to a group, and the group must be non-blank; breaking
        // either rule throws IllegalArgumentException.
        require(group == null || (section == "messages" && group.isNotBlank()))
    }
    val actionLabel: String
        get() = if (group == null) "Obriši sve" else "Obriši razgovor"
    val title: String
        get() = if (group == null) "Obrisati sve?" else "Obrisati ovaj razgovor?"
    val explanation: String
        get() = if (group != null) "Obrisat će se samo ovaj razgovor na ovom telefonu. Ostali razgovori i obavijesti ostaju sačuvani. Obrisani zapisi možda se neće moći vratiti."
        else "Obrisat će se samo lokalni ${if (section == "calls") "zapisi poziva" else "tekstualni razgovori"} na ovom telefonu. Obrisani zapisi možda se neće moći vratiti."
}
