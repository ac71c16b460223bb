/*
 * Renders a chat conversation as a bottom-anchored lazy list, with an optional jump-to-newest
 * button above it and a composer row below it. Scroll intent is kept in one ConversationFollow
 * value held in `follow`. User drags, presses and nested scrolls replace it with userMoved(), and
 * settling near the bottom replaces it with newest(). Whenever mayFollow holds, a new newest line
 * or a height change scrolls to item 0. A ConversationViewport snapshot is pushed to onViewport on
 * each layout or follow change, while the local draft drives onTyping and is cleared only when
 * onSend accepts it.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * onSend returns whether the message was taken, and the draft is cleared only on true, so a
 * refused send keeps the text in the field.
 */
@Composable
internal fun ConversationPane(
    lines: List<ConversationLine>,
    canSend: Boolean,
    onSend: (String) -> Boolean,
    modifier: Modifier = Modifier,
    onTyping: (Boolean) -> Unit = {},
    onViewport: (ConversationViewport) -> Unit = {},
    status: @Composable () -> Unit = {},
    onInputStarted: () -> Unit = {},
) {
    var draft by remember { mutableStateOf("") }
    // Wrapping the callbacks in updated state lets long-lived effects and handlers call the latest
    // lambdas without restarting.
    val setTyping = rememberUpdatedState(onTyping)
    val markInput = rememberUpdatedState(onInputStarted)
    // Re-runs on each draft or canSend change, so typing is true only for non-blank text while
    // sending is allowed; a draft of two spaces reports false.
    LaunchedEffect(draft, canSend) {
        setTyping.value(draft.isNotBlank() && canSend)
    }
    // Keyed on Unit, so it is set up once; leaving composition reports typing false so the
    // listener is not left with a stale true.
    DisposableEffect(Unit) {
        onDispose { setTyping.value(false) }
    }
    val list = rememberLazyListState()
    // Newest line first; the list is laid out in reverse so it sits at the bottom.
    val newest = lines.asReversed()
    // Every handler swaps in a new value from userMoved() or newest() rather than mutating, so the
    // readers below see each change as a state write.
    val follow = remember { mutableStateOf(ConversationFollow()) }
    // Stays 0 until the list is first measured, and the auto-scroll effect waits for a positive
    // height.
    val viewportHeight = remember { mutableIntStateOf(0) }
    val currentLines = rememberUpdatedState(lines.size)
    val reportViewport = rememberUpdatedState(onViewport)

    // With reverseLayout, index 0 is the newest line at the bottom; an offset of 30 gives true, 60
    // gives false, and any other first index gives false.
    fun atBottom(list: LazyListState): Boolean =
        list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 48

    val userPosition =
        remember(list) {
            object : NestedScrollConnection {
                override fun onPostScroll(
                    consumed: Offset,
                    available: Offset,
                    source: NestedScrollSource,
                ): Offset {
                    // Only user-driven scroll that actually moved the list counts, so programmatic
                    // scrollToItem calls are ignored; returning Offset.Zero leaves the remaining
                    // delta to parents.
                    if (source == NestedScrollSource.UserInput && consumed.y != 0f) {
                        follow.value = follow.value.userMoved()
                    }
                    return Offset.Zero
                }
            }
        }
    LaunchedEffect(list) {
        // A drag start or press marks the user as moving; any other interaction, such as a drag
        // stop or release, switches back to newest only if the list came to rest at the bottom.
        list.interactionSource.interactions.collect {
            when (it) {
                is DragInteraction.Start,
                is PressInteraction.Press,
                -> follow.value = follow.value.userMoved()
                else -> if (atBottom(list)) follow.value = follow.value.newest()
            }
        }
    }
    LaunchedEffect(list) {
        // Any scroll in progress, not only a user one, calls userMoved(); distinctUntilChanged
        // drops repeated triples so the state is not rewritten for identical positions.
        snapshotFlow {
            Triple(
                list.firstVisibleItemIndex,
                list.firstVisibleItemScrollOffset,
                list.isScrollInProgress,
            )
        }
            .distinctUntilChanged()
            .collect { (index, offset, scrolling) ->
                if (!scrolling && index == 0 && offset < 48) follow.value = follow.value.newest()
                else if (scrolling) follow.value = follow.value.userMoved()
            }
    }
    // The newest line itself is a key, so appending a line restarts this effect; waiting one frame
    // lets the new item be laid out before jumping to index 0.
    LaunchedEffect(newest.firstOrNull(), follow.value.mayFollow, viewportHeight.intValue) {
        if (newest.isNotEmpty() && follow.value.mayFollow && viewportHeight.intValue > 0) {
            withFrameNanos {}
            list.scrollToItem(0)
        }
    }
    // Every value is read through state inside snapshotFlow, so a new viewport is emitted when
    // layout, line count, follow state or height changes; -1 marks no visible item.
    LaunchedEffect(list) {
        snapshotFlow {
            val info = list.layoutInfo
            ConversationViewport(
                offered = currentLines.value,
                laidOut = info.totalItemsCount,
                first = info.visibleItemsInfo.firstOrNull()?.index ?: -1,
                last = info.visibleItemsInfo.lastOrNull()?.index ?: -1,
                newestVisible = info.visibleItemsInfo.any { it.index == 0 },
                following = follow.value.following,
                userScrolling = follow.value.userScrolling,
                height = viewportHeight.intValue,
            )
        }
            .distinctUntilChanged()
            .collect { reportViewport.value(it) }
    }
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        status()
        // The button shows only when not following and there is a line to jump to.
        if (!follow.value.following && newest.isNotEmpty()) {
            TextButton(onClick = { follow.value = follow.value.newest() }) {
                Text("↓ Novo")
            }
        }
        LazyColumn(
            modifier =
            Modifier.weight(1f).fillMaxWidth().nestedScroll(userPosition)
                .onSizeChanged { viewportHeight.intValue = it.height }
                .testTag("conversation-history"),
            state = list,
            contentPadding = PaddingValues(vertical = 8.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id keeps item state across inserts at index 0; Compose rejects duplicate
            // keys, so ids must be unique within lines.
            items(newest.size, key = { newest[it].id }) { index ->
                ConversationLineItem(newest[index])
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("conversation-composer"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { value ->
                    val safe = messageInput(value)
                    if (safe != draft && safe.isNotBlank()) markInput.value()
                    draft = safe
                },
                modifier = Modifier.weight(1f).testTag("message-draft"),
                label = { Text("Poruka") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions =
                KeyboardActions(
                    onSend = {
                        if (canSend && draft.isNotBlank() && onSend(draft)) draft = ""
                    },
                ),
                maxLines = 4,
            )
            Button(
                onClick = {
                    if (canSend && draft.isNotBlank() && onSend(draft)) draft = ""
                },
                enabled = canSend && draft.isNotBlank(),
                modifier = Modifier.heightIn(min = 56.dp).testTag("message-send"),
            ) {
                Text("Šalji")
            }
        }
        // Counts code points rather than UTF-16 units, so a surrogate-pair emoji counts once; the
        // notice appears from 4000 upward.
        if (draft.codePointCount(0, draft.length) >= 4000) {
            Text(
                "Najviše 4.000 znakova po poruci.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
