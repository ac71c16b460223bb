package com.cynovex.hxtalk.demo

object LegacyPreferenceText {
    // Maps values that were saved in a mis-decoded form back to their original text.
    private val replacements = mapOf(
        "\u0111\u017a\u2122\u201a" to "🙂",
        "\u0111\u017a\u0098\u0160" to "😊",
        "\u0111\u017a\u2018\u00a9" to "👩",
        "\u0111\u017a\u2018\u00a8" to "👨",
        "\u0111\u017a\u015a\u00bb" to "🌻",
        "\u0111\u017a\u0090\u00b1" to "🐱",
        "\u0139\u02ddi\u00c4\u0164ane slu\u0139\u02c7alice" to "Žičane slušalice",
        "Zvu\u00c4\u0164nik" to "Zvučnik"
    )
    /**
     * Exact whole-string lookup. Any value not listed is returned unchanged.
     */
    fun restore(value: String): String = replacements[value] ?: value
}
