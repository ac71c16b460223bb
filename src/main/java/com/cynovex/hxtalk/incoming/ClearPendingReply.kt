/*
 * Delegates to the store to drop the pending reply saved for this request's call.
 */
package com.cynovex.hxtalk.incoming

internal suspend fun clearPendingReply(store: IncomingAndroidStore, req: IncomingIntent) = store.clearPending(req.call)
