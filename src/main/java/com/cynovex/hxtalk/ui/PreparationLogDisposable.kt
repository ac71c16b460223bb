/*
 * On disposal, logs the main view as hidden for the preparation call, but only if a conversation
 * was being prepared.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PreparationLogDisposable(
    private val preparingConversation: Boolean,
    private val preparationCall: String,
) : DisposableEffectResult {
    override fun dispose() {
        if (preparingConversation) preparationUiLog("main", preparationCall, visible = false)
    }
}
