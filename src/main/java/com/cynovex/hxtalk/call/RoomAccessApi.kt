/*
 * A suspending call that exchanges a StagingRoomRequest for a RoomAccess.
 */
package com.cynovex.hxtalk.call

interface RoomAccessApi {
    suspend fun requestStagingAccess(request: StagingRoomRequest): RoomAccess
}
