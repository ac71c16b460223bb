package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState
import java.util.UUID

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

/** Opens an empty message to the person, under a fresh operation id, with earlier errors cleared. */
internal fun historyCompose(
    recipient: MutableState<HistoryPerson?>,
    message: MutableState<String>,
    operation: MutableState<in String>,
    problem: MutableState<String?>,
    person: HistoryPerson,
) {
    recipient.value = person
    message.value = ""
    operation.value = UUID.randomUUID().toString()
    problem.value = null
}
