/*
 * Queues a typed message in the selected room and archives it, then sends it at once only when
 * that is enabled and the user is online.
 */
package com.cynovex.hxtalk.conversations

internal suspend fun TextRoomController.sendText(
    text: String,
    presentation: SenderPresentation,
    room: TextRoom,
) {
    val selected = m.value.selected
    // Throws IllegalStateException unless the selected room is open and the user takes part in it.
    check(selected?.open == true && selected.member(user)?.participating == true)
    timeline.enqueue(
        text,
        now().toLong(),
        presentation.copy(voice = voiceChoices.forRoom(room.id)),
    ).also { archiveMessage(room.id, it) }
    publish()
    if (immediateTypedSend && m.value.online) sendPending(room)
    refresh()
}
