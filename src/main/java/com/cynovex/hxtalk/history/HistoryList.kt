/*
 * Decides when a chat-style LazyColumn snaps back to its newest entry. User scrolls, drags and
 * position changes each produce a new ConversationFollow value, which is kept in remembered state,
 * while its following flag is saved per thread. Each distinct forceLatest value requests one jump
 * to the newest entry. A separate effect scrolls to index 0 after one frame once following is
 * allowed and the viewport has been measured.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.ui.ConversationFollow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable // Tracks whether the list should keep following the newest entry of the thread.
internal fun HistoryList(
    list: LazyListState,
    thread: String?,
    newest: String?,
    forceLatest: Long,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit
) {
    // Only this boolean survives state restoration, and the follow value is rebuilt from it
    // whenever the thread key changes.
    val following = rememberSaveable(thread) { mutableStateOf(true) }
    val follow = remember(thread) { mutableStateOf(ConversationFollow(following.value)) }
    // Writing both values on every event keeps the saved flag in step with the live follow state.
    fun update(value: ConversationFollow) { follow.value = value; following.value = value.following }
    // This starts at the current forceLatest, so the value present on first composition counts as
    // already handled and causes no jump.
    val handledForce = rememberSaveable(thread) { mutableLongStateOf(forceLatest) }
    // With the reversed layout, index 0 at an offset under 48 px means the newest entry is at or
    // near the bottom edge.
    fun atBottom() = list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 48
    val viewportHeight = remember(thread) { mutableIntStateOf(0) }
    val nestedScroll = remember(thread, list) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only scrolls that come from user input and actually moved the content are
                // counted. Returning Offset.Zero consumes none of the leftover delta.
                if (thread != null && source == NestedScrollSource.UserInput && consumed.y != 0f) {
                    update(follow.value.userMoved())
                }
                return Offset.Zero
            }
        }
    }
    LaunchedEffect(list, thread) {
        if (thread == null) return@LaunchedEffect
        list.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> update(follow.value.dragStarted())
                is DragInteraction.Stop, is DragInteraction.Cancel ->
                    update(follow.value.dragStopped().observed(atBottom(), list.isScrollInProgress))
            }
        }
    }
    LaunchedEffect(list, thread) {
        if (thread == null) return@LaunchedEffect
        // distinctUntilChanged drops snapshots in which the index, offset and scroll-in-progress
        // flag are all unchanged.
        snapshotFlow { Triple(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset, list.isScrollInProgress) }
            .distinctUntilChanged()
            .collect { (index, offset, moving) -> update(follow.value.observed(index == 0 && offset < 48, moving)) }
    }
    LaunchedEffect(thread, forceLatest) {
        // For example, if handledForce is 3 and forceLatest becomes 4, the value 4 is stored and
        // newest() is applied once. Recomposing with 4 again does nothing.
        if (handledForce.longValue != forceLatest) { handledForce.longValue = forceLatest; update(follow.value.newest()) }
    }
    // Waits one frame after layout before snapping back to the newest entry.
    LaunchedEffect(thread, newest, follow.value.mayFollow, viewportHeight.intValue) {
        // A viewport height above 0 means onSizeChanged has run. The frame wait lets the new item
        // lay out before scrollToItem runs.
        if (thread != null && newest != null && follow.value.mayFollow && viewportHeight.intValue > 0) {
            withFrameNanos {}
            list.scrollToItem(index = 0)
        }
    }
    LazyColumn(
        state = list,
        contentPadding = PaddingValues(bottom = 20.dp),
        // Reversed so that index 0, the newest entry, sits at the bottom.
        reverseLayout = thread != null,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier.nestedScroll(nestedScroll).onSizeChanged { viewportHeight.intValue = it.height }.testTag("history-list"),
        content = content
    )
}
