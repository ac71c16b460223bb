/*
 * Shared rules for call notices, covering reply checks, the ring countdown, and splitting a notice
 * list into live incoming calls and history. incoming first asks resolvedCalls which call ids have
 * any notice other than incoming or reply, and drops those calls.
 */
package com.cynovex.hxtalk.incoming

object IncomingContract {
    const val CANNED_REPLY = "Ne mogu sada pri\u010dati, javim se kasnije."
    const val REPLY_LIMIT = 1000

    val kinds = setOf("incoming", "accepted", "rejected", "missed", "cancelled", "reply")

    // Rejects DEL, lone surrogates and control characters other than newline and tab.
    fun validReply(text: String): Boolean =
        text.isNotBlank() &&
            text.codePointCount(0, text.length) <= REPLY_LIMIT &&
            text.codePoints().noneMatch {
                it == 0x7f ||
                    Character.getType(it) == Character.SURROGATE.toInt() ||
                    Character.getType(it) == Character.CONTROL.toInt() && it != '\n'.code && it != '\t'.code
            }

    /**
     * The difference is clamped to 0..45 and then scaled by 1000, so expires 200 with serverTime
     * 90 gives 45000, and a negative difference gives 0.
     */
    fun remainingMillis(expires: Long, serverTime: Long): Long = (expires - serverTime).coerceIn(0, 45) * 1_000

    fun resolvedCalls(notices: List<CallNotice>): Set<String> =
        notices.filter {
            it.kind != "incoming" &&
                it.kind != "reply"
        }.map { it.call }
            .toSet()

    fun incoming(
        notices: List<CallNotice>,
        serverTime: Long,
    ): List<CallNotice> {
        val resolved = resolvedCalls(notices)
        return notices.filter {
            it.kind == "incoming" &&
                !resolved.contains(it.call) &&
                it.expires > serverTime
        }
            .distinctBy { it.call }
    }

    fun history(notices: List<CallNotice>): List<CallNotice> = notices.filter {
        // Duplicates by id keep their first occurrence; the newest created come first, ties go to
        // the higher id, and at most 100 are returned.
        it.kind in setOf("missed", "rejected", "cancelled", "reply")
    }
        .distinctBy { it.id }
        .sortedWith(compareByDescending<CallNotice> { it.created }.thenByDescending { it.id })
        .take(100)
}
