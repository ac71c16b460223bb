/*
 * Keeps a CallPanelDisclosure in a MutableState that survives recomposition and saved-state
 * restoration, defaulting to expanded.
 */
@file:JvmName("CallPanelDisclosureKt")

package com.cynovex.hxtalk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberCallPanelDisclosure(
    owner: String,
    call: String?
): MutableState<CallPanelDisclosure> {
    // Owner and call are keys, so switching either resets the state; restore reads indices in save
    // order, so both lists must change together.
    return rememberSaveable(
        owner,
        call,
        stateSaver = listSaver(
            save = { listOf(it.expanded, it.automaticUsed, it.manual) },
            restore = {
                CallPanelDisclosure(
                    expanded = it[0] as Boolean,
                    automaticUsed = it[1] as Boolean,
                    manual = it[2] as Boolean
                )
            }
        )
    ) { mutableStateOf(CallPanelDisclosure()) }
}
