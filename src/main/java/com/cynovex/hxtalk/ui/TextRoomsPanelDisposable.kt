/*
 * Undoes the panel's setup when its Compose effect leaves: the lifecycle observer is removed, then
 * speech is detached from the room controller, then the speech controller is closed.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cynovex.hxtalk.conversations.RoomTtsController
import com.cynovex.hxtalk.conversations.TextRoomController

internal class TextRoomsPanelDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: TextRoomController,
    private val tts: RoomTtsController,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Detaching comes before close, so the room controller no longer holds the speech
        // controller once it is closed.
        controller.detachSpeech(tts)
        tts.close()
    }
}
