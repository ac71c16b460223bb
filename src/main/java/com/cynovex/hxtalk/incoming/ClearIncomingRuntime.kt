package com.cynovex.hxtalk.incoming

import android.content.Context

/**
 * Thin wrapper; exceptions from IncomingRuntime.clear reach the caller unchanged. Without an old
 * account there is nothing to clear.
 */
internal suspend fun clearIncomingRuntime(
    context: Context,
    origin: String,
    old: String?,
) {
    if (old != null) IncomingRuntime.clear(context, origin, old)
}
