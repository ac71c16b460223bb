/*
 * Holds looked-up contact names and phones for one owner account, and applies them only when the
 * caller's account equals that owner.
 */
package com.cynovex.hxtalk.contacts

internal data class ParticipantLocalNames(
    val owner: String? = null,
    val names: Map<String, String> = emptyMap(),
    val phones: Map<String, String> = emptyMap(),
    val checked: Set<String> = emptySet(),
) {
    /**
     * Removes every checked id and then adds the found names, so a checked peer with no name loses
     * its old entry.
     */
    fun merge(account: String, existing: Map<String, String>): Map<String, String> =
        if (owner == account) (existing - checked) + names else existing

    fun allowedPhones(account: String): Map<String, String> = if (owner == account) phones else emptyMap()

    /**
     * Hides names and phones from logs.
     */
    override fun toString(): String = "ParticipantLocalNames(values=redacted)"
}
