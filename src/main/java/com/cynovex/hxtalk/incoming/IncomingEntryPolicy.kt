/*
 * Sorts entry actions into history actions, alerting actions, and cases where ring or automatic
 * answer/reject may apply.
 */
package com.cynovex.hxtalk.incoming

object IncomingEntryPolicy {
    private val explicit = setOf("answer", "reject", "reply", "callback", "message", "direct_message", "direct_callback")

    fun historyAction(action: String): Boolean =
        action in setOf("callback", "message", "direct_message", "direct_callback")

    fun ignoreAutomatic(
        currentAction: String?,
        nextAction: String,
    ): Boolean =
        nextAction == "ring" && currentAction in explicit

    fun alerts(action: String): Boolean = action in setOf("ring", "view")

    fun answerTransition(action: String): Boolean = action == "answer"

    fun automaticAction(
        action: String,
        confirmed: Boolean,
        available: Boolean,
        resumed: Boolean,
    ): Boolean = action in setOf("answer", "reject") && confirmed && available && resumed
}
