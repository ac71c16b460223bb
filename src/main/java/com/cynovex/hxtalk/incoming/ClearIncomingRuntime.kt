package com.cynovex.hxtalk.incoming

import android.content.Context

/**
 * Thin wrapper; exceptions from IncomingRuntime.clear reach the caller unchanged.
 */
internal suspend fun clearIncomingRuntime(
    context: Context,
    origin: String,
    old: String?,
) {
    IncomingRuntime.clear(context, origin, old)
}
