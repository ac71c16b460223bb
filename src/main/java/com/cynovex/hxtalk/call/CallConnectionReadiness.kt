/*
 * Runs join, then suspends until the connected signal completes, rethrowing its failure.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.Deferred

suspend fun connectAndAwaitMedia(
    join: suspend () -> Unit,
    connected: Deferred<Unit>,
) {
    join()
    connected.await()
}
