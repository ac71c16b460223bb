/*
 * Keeps the viewModel's participant-names state in step with the owner and participant set. It
 * first resets to an empty entry for the owner, then replaces that with the lookup result.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ParticipantLocalNames
import java.util.concurrent.CancellationException

internal class ParticipantNamesUpdater(private val viewModel: AccountViewModel) {
    suspend fun update(pair: Pair<String?, Set<String>>) {
        val (owner, participants) = pair
        // The reset happens on an owner change so one owner's names are never shown under another,
        // and with no owner or no participants it is also the final state.
        if (
            owner != viewModel.mutableParticipantNames.value.owner ||
            owner == null ||
            participants.isEmpty()
        ) {
            viewModel.mutableParticipantNames.value = ParticipantLocalNames(owner)
        }
        if (owner == null || participants.isEmpty()) return

        try {
            viewModel.mutableParticipantNames.value =
                viewModel.localNameLookup.read(owner, participants)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // On lookup failure the participants count as checked, with no local names.
            viewModel.mutableParticipantNames.value = ParticipantLocalNames(
                owner = owner,
                checked = participants
            )
        }
    }
}
