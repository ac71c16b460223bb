/*
 * Looks up device contact names for at most three peers. `plan` picks up to three verified E.164
 * phones per peer from discovery evidence. `resolve` queries each phone in turn and packs the
 * results with their owner into `ParticipantLocalNames`.
 */
package com.cynovex.hxtalk.contacts

internal object ParticipantNameLookup {
    fun plan(peers: Set<String>, evidence: Map<String, ContactRegistration>): Map<String, List<String>> {
        // More than three peers throws IllegalArgumentException.
        require(peers.size <= 3)
        return peers.associateWith { peer ->
            evidence.entries.asSequence()
                .filter { (phone, entry) ->
                    entry.status == HxContactStatus.HAS_HX_TALK && entry.serverUserId == peer &&
                        phone.matches(Regex("\\+[1-9][0-9]{1,14}"))
                }
                .map { it.key }
                .take(3)
                .toList()
        }.filterValues { it.isNotEmpty() }
    }

    fun resolve(
        owner: String,
        peers: Set<String>,
        evidence: Map<String, ContactRegistration>,
        lookup: (String) -> String?,
    ): ParticipantLocalNames {
        val selected = plan(peers, evidence)
        val names = mutableMapOf<String, String>()
        val phones = mutableMapOf<String, String>()
        selected.forEach { (user, numbers) ->
            for (phone in numbers) {
                // A null result skips this phone and tries the next candidate.
                val name = lookup(phone) ?: continue
                // A phone is recorded even when its name is blank, and the first such phone is
                // kept.
                phones.putIfAbsent(user, phone)
                if (name.isNotBlank()) {
                    names[user] = name
                    break
                }
            }
        }
        // Checked ids are only the peers that had at least one candidate phone.
        return ParticipantLocalNames(owner, names, phones, selected.keys)
    }
}
