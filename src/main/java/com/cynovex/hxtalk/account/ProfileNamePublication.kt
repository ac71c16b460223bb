/*
 * Runs one background save of a profile name for the active account and publishes its progress as
 * a StateFlow; each publish gets a new request number, and the state is cleared if the account
 * changed before the save finished.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ParticipantDisplayNames
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileNamePublication(
    private val scope: CoroutineScope,
    private val current: () -> String,
    private val save: suspend (String, String) -> String,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutable = MutableStateFlow<NamePublication?>(null)
    val state: StateFlow<NamePublication?> = mutable.asStateFlow()
    private var attempt = 0L
    private var task: Job? = null

    fun publish(account: String, name: String): Boolean {
        // Returns false without changing state when the account is not active, a save is still
        // running, or ParticipantDisplayNames.profile gives null for the name.
        if (current() != account || task?.isActive == true || ParticipantDisplayNames.profile(name) == null) {
            return false
        }
        val request = ++attempt
        mutable.value = NamePublication(account, NamePublicationStatus.SAVING, request)
        task = scope.launch {
            val outcome = try {
                withContext(io) { save(account, name) }
                NamePublicationStatus.SAVED
            } catch (caught: CancellationException) {
                // Rethrown so a cancelled job ends instead of being reported as LOCAL_ONLY.
                throw caught
            } catch (failure: Exception) {
                NamePublicationStatus.LOCAL_ONLY
            }
            if (current() == account) mutable.value = NamePublication(account, outcome, request) else mutable.value = null
        }
        return true
    }
}
