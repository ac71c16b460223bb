package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.FlowCollector

/**
 * Language collector.
 *
 * @property model View model whose speech session language follows the signed-in account.
 */
internal class AccountLanguageCollector(
    private val model: AccountViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null account leaves the language unchanged; without a speech session nothing is
        // updated.
        if (value != null) model.soniox?.language(model.profileSpeech.language(value))
    }
}
