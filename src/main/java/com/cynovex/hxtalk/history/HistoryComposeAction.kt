package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState

/**
 * Binds the compose state holders, so callers pass only the person.
 */
fun compose(
    recipient: MutableState<HistoryPerson?>,
    message: MutableState<String>,
    operation: MutableState<String?>,
    problem: MutableState<String?>,
): (HistoryPerson) -> Unit = { absent: HistoryPerson ->
    historyCompose(recipient, message, operation, problem, absent)
}
