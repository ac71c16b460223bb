/*
 * Holds one SttBinding, or null, in a single process-wide slot and exposes it to collectors as a
 * read-only StateFlow.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SttBindingStore {
    private val mutable = MutableStateFlow<SttBinding?>(null)
    val state: StateFlow<SttBinding?> = mutable.asStateFlow()

    fun set(value: SttBinding?) { mutable.value = value }
    /**
     * Only the given user's binding is removed, so a binding held for another user stays.
     */
    fun clear(user: String) { if (mutable.value?.user == user) mutable.value = null }
}
