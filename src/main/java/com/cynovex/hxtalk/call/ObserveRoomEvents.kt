/*
 * Forwards each event of the session's room to a RoomEventCollector bound to that session.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.CoroutineScope

internal suspend fun observeRoomEvents(
    scope: CoroutineScope,
    client: LiveKitCallClient,
    current: LiveKitCallClient.Session,
) {
    current.room.events.events.collect(RoomEventCollector(client, current, scope))
}
