package com.cynovex.hxtalk.incoming

internal class IncomingConnectionWork(private val now: () -> Long) {
    private val starts = LinkedHashMap<Pair<String, String>, Long>()
    @Synchronized fun update(origin: String, account: String, preparing: Boolean) {
        val key = origin to account
        // A repeated preparing update keeps the first start time. The timer resets only after
        // preparing turns false.
        if (!preparing) starts.remove(key) else if (!starts.containsKey(key)) {
            // Keep at most 8 entries, dropping the oldest one first.
            if (starts.size >= 8) starts.remove(starts.keys.first())
            starts[key] = now()
        }
    }

    // Milliseconds left of the 6 second window since preparation started, or 0.
    @Synchronized fun remaining(origin: String?, account: String?): Long {
        val start = origin?.let { o -> account?.let { a -> starts[o to a] } } ?: return 0L
        val elapsed = now() - start
        // A start time in the future gives 0. Example: start 1000, now 2500 leaves 4500.
        return if (elapsed < 0L) 0L else (6000L - elapsed).coerceAtLeast(0L)
    }
}
