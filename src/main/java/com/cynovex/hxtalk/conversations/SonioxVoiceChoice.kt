/*
 * Lists the selectable Soniox voices, three per gender, each with an id that serves as the stored
 * key and a Croatian description.
 */
package com.cynovex.hxtalk.conversations

/** Soniox voice names with Croatian descriptions. */
enum class SonioxVoiceChoice(
    val id: String,
    val group: SenderVoice,
    val description: String,
) {
    ADRIAN("Adrian", SenderVoice.MALE, "Ozbiljan"),
    TREVOR("Trevor", SenderVoice.MALE, "Ugodan"),
    COOPER("Cooper", SenderVoice.MALE, "Veseo"),
    YANA("Yana", SenderVoice.FEMALE, "Ugodan"),
    ANNIKA("Annika", SenderVoice.FEMALE, "Topao"),
    KAYLA("Kayla", SenderVoice.FEMALE, "Veseo");

    val label: String get() = description

    companion object {
        /**
         * Gives the fallback voice for a gender; any value other than MALE, including UNSPECIFIED,
         * yields Yana.
         */
        fun default_(group: SenderVoice) = if (group == SenderVoice.MALE) ADRIAN else YANA
        /**
         * Matches the id exactly and case-sensitively; a null or unknown id gives null.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.id == id }
    }
}
