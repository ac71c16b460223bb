package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState

/**
 * Binds the compose state holders so choosing a person starts a message via historyCompose
 * with that person as recipient.
 */
internal class PersonComposeCallback(
    private val recipient: MutableState<HistoryPerson?>,
    private val message: MutableState<String>,
    private val operation: MutableState<String>,
    private val problem: MutableState<String?>,
) : (HistoryPerson) -> Unit {
    override fun invoke(person: HistoryPerson) {
        val p = person
        historyCompose(
            recipient, 
            message, 
            operation, 
            problem, 
            p,
        )
    }
}
