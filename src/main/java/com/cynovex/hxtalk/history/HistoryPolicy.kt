package com.cynovex.hxtalk.history

object HistoryPolicy {
    /** "m:<group>:<author>:<id>": a direct message key starts with m:direct: and ends with its id. */
    fun messageKey(group: String, author: String, id: String) = "m:$group:$author:$id"

    /** Label of a call or call-notice status; [incoming] tells whether the call came to the owner. */
    fun callStatus(status: String, incoming: Boolean): String = when (status) {
        "ringing" -> if (incoming) "Dolazni poziv" else "Zvoni"
        "accepted", "active" -> "U tijeku"
        "ended" -> "Završen"
        "rejected" -> "Odbijen"
        "cancelled" -> if (incoming) "Propušten" else "Otkazan"
        "missed", "timeout" -> if (incoming) "Propušten" else "Bez odgovora"
        "failed" -> "Nije uspio"
        "reply" -> if (incoming) "Odgovoreno porukom" else "Odgovor porukom"
        "QUEUED" -> "Odgovor se šalje"
        else -> "Poziv"
    }
}
