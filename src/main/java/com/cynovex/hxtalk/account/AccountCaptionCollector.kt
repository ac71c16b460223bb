package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.FlowCollector

/**
 * Account caption collector.
 *
 * @property model View model whose speech-to-text receives the caption context.
 */
internal class AccountCaptionCollector(
    private val model: AccountViewModel,
) : FlowCollector<AuthCaptionContext> {
    override suspend fun emit(value: AuthCaptionContext) {
        // Every emitted context is forwarded, repeats included; nothing is filtered here.
        model.stt?.context(value)
    }
}
