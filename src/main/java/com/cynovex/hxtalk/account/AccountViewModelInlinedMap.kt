/*
 * Each collect call collects the source once with a fresh mapping collector. Values pass through
 * in order, with no buffering or filtering.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.DeviceContactsState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow of (access, evidence revision) pairs taken from a DeviceContactsState flow.
internal class AccountViewModelInlinedMap(
  private val source: Flow<DeviceContactsState>,
) : Flow<Pair<ContactsAccess, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<ContactsAccess, Int>>) {
        // Emitting here suspends until downstream has taken the mapped pair, so upstream can never
        // run ahead of its consumer.
        source.collect(
          AccountViewModelInlinedMapCollector(
            downstream = collector,
          )
        )
    }
}
