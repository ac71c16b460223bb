/*
 * Restores a saved draft into compose state when invoked: the triple's second element sets the
 * recipient, its third the message and its first the operation.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState

internal class ApplyDraftAction(
    private val draft: Triple<String, HistoryPerson, String>,
    private val recipient: MutableState<HistoryPerson?>,
    private val message: MutableState<String>,
    private val operation: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        recipient.value = draft.second
        message.value = draft.third
        operation.value = draft.first
    }
}
