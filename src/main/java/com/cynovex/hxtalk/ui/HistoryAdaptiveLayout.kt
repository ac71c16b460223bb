/*
 * Chooses between two app shells based on the available size. The compact shell has a compact top
 * bar and puts the side navigation after the content in a row. The regular shell has top and
 * bottom bars. AppAdaptiveScaffold measures its space with BoxWithConstraints and asks
 * AppLayoutPolicy.compact for the decision. It then publishes that result through
 * LocalCompactAppLayout, so every descendant reads the same choice the scaffold used. The content
 * always goes through NoticeContentLayout along with the optional notice and reservation slots.
 * AppNavigationRail draws three fixed destinations and highlights the one that
 * AppLayoutPolicy.navigationPage maps the current page to.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.demo.DemoPage
import com.cynovex.hxtalk.ui.theme.talkOrange

/**
 * Readers outside AppAdaptiveScaffold get false, meaning the regular layout. Because the local is
 * static, a new value recomposes the whole provided subtree, not just the places that read it.
 */
val LocalCompactAppLayout = staticCompositionLocalOf { false }

@Composable
fun AppAdaptiveScaffold(
    modifier: Modifier = Modifier,
    regularTopBar: @Composable () -> Unit,
    regularBottomBar: @Composable () -> Unit,
    sideNavigation: @Composable () -> Unit,
    compactTopBar: @Composable () -> Unit = {},
    contentNotice: (@Composable () -> Unit)? = null,
    noticeReservation: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The values passed are dp amounts as Float, not pixels, taken from the constraints of a
        // box that fills the incoming space.
        val compact = AppLayoutPolicy.compact(maxWidth.value, maxHeight.value)
        CompositionLocalProvider(LocalCompactAppLayout provides compact) {
            // In compact mode the content insets switch to safeDrawing, because no bottom bar
            // absorbs the system area. The padding is applied and then consumed, so inset-aware
            // children inside the content do not pad a second time.
            Scaffold(
                modifier = modifier,
                topBar = { if (compact) compactTopBar() else regularTopBar() },
                bottomBar = { if (!compact) regularBottomBar() },
                contentWindowInsets = if (compact) WindowInsets.safeDrawing else ScaffoldDefaults.contentWindowInsets,
            ) { padding ->
                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .consumeWindowInsets(padding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Row measures unweighted children first, so the side navigation takes its own
                    // width (112dp for AppNavigationRail) and this box gets the rest.
                    Box(Modifier.weight(1f).fillMaxHeight().testTag("history-content-area")) {
                        NoticeContentLayout(
                            notice = contentNotice,
                            reservation = noticeReservation,
                            content = content,
                        )
                    }
                    // Compact layouts drop the bottom bar and show the side navigation instead.
                    if (compact) sideNavigation()
                }
            }
        }
    }
}

@Composable
fun AppNavigationRail(selected: DemoPage, onNavigate: (DemoPage) -> Unit) {
    // The list order sets the rail order, and the label slot looks up the text here by page, so
    // each page may appear only once.
    val items = listOf(
        DemoPage.CONVERSATION to "Razgovor",
        DemoPage.CONTACTS to "Kontakti",
        DemoPage.SETTINGS to "Postavke",
    )
    Surface(color = MaterialTheme.colorScheme.surface) {
        // The rail needs at least 3 × 80dp items, 2 × 4dp gaps and 8dp of padding, which is 256dp.
        // Vertical scrolling keeps every item reachable on shorter screens.
        Column(
            Modifier
                .width(112.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp)
                .testTag("history-navigation-rail"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The label is dropped here and looked up again inside the label slot. Selection
            // compares the mapped page, so a page outside this list can still light up one item,
            // or none if it maps elsewhere.
            items.forEach { (page, _) ->
                val selectedItem = AppLayoutPolicy.navigationPage(selected) == page
                NavigationRailItem(
                    selected = selectedItem,
                    onClick = { onNavigate(page) },
                    icon = {
                        when (page) {
                            // Icons have no content description because the always-shown label
                            // names the item. Any page other than these two gets a gear glyph as
                            // text.
                            DemoPage.CONVERSATION -> Icon(
                                painterResource(R.drawable.ic_call_room),
                                null,
                                Modifier.size(24.dp),
                            )
                            DemoPage.CONTACTS -> Icon(
                                painterResource(R.drawable.ic_people),
                                null,
                                Modifier.size(24.dp),
                            )
                            else -> Text("⚙")
                        }
                    },
                    label = {
                        Text(
                            items.first { it.first == page }.second,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp)
                        .testTag("history-nav-${page.name}"),
                    alwaysShowLabel = true,
                    colors = NavigationRailItemDefaults.colors(
                        selectedIconColor = talkOrange,
                        selectedTextColor = talkOrange,
                    ),
                )
            }
        }
    }
}
