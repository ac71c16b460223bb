/*
 * Discards every Unit value, so collecting with it runs a flow only for its side effects.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.FlowCollector

internal object AccountSpeechSyncCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = Unit
}
