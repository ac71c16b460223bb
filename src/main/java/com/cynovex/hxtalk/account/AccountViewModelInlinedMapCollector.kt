/*
 * Acts as the collector AccountViewModelInlinedMap hands to its source, turning every state into a
 * pair before forwarding it.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.DeviceContactsState
import kotlinx.coroutines.flow.FlowCollector

// Maps each DeviceContactsState to its access and evidence revision.
internal class AccountViewModelInlinedMapCollector<T>(
  private val downstream: FlowCollector<Pair<ContactsAccess, Int>>,
) : FlowCollector<T> {
    /**
     * T is unchecked: each value must be a DeviceContactsState, or the cast throws
     * ClassCastException before downstream sees anything.
     */
    override suspend fun emit(value: T) = downstream.emit(
      run { val result = (value as DeviceContactsState).run { access to evidenceRevision }; result }
    )
}
