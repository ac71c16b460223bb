/*
 * Click callback that points the navigation state at the captured entry's group.
 */
package com.cynovex.hxtalk.history

internal class NavigateToGroupAction(
    private val navigation: HistoryNavigation,
    private val latest: HistoryEntry,
) : () -> Unit {
    override fun invoke() {
        val s = latest
        navigation.group = s.group
    }
}
