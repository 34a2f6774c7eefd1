/*
 * Builds a debug screen that shows a control panel above a chat list, so the same route can switch
 * between several chat list setups. ChatComparisonScreen holds all toggle state and passes each
 * value down with a setter lambda, so the panel changes the state and the list region only reads
 * it. Changing the fake load profile regenerates the fake messages, and the remembered ids and
 * render map are rebuilt from them. The list region then shows ChatV2Screen, one of two reduced
 * LazyColumn lists, or the database-backed ChatScreen.
 */
package com.miravo.xentrop.ui.chatv2.comparison

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.chatv2.ChatV2Screen
import com.miravo.xentrop.ui.chatv2.RenderMessage
import com.miravo.xentrop.ui.chatv2.data.DomainMessage
import com.miravo.xentrop.ui.chatv2.data.FakeDataSource
import com.miravo.xentrop.ui.chatv2.data.FakeLoadProfile
import com.miravo.xentrop.ui.chatv2.perf.FrameMetricsOverlay
import com.miravo.xentrop.ui.chatv2.projectToRenderMessages
import com.miravo.xentrop.ui.debug.ChatViewportDebug
import com.miravo.xentrop.ui.screens.chat.ChatScreen
import com.miravo.xentrop.ui.screens.chat.ChatScrollDebugMetrics
import kotlinx.coroutines.delay

/**
 * DEBUG A/B harness: same route with surgical toggles for comparing Production vs isolation paths
 * and optionally baseline [com.miravo.xentrop.ui.screens.chat.ChatScreen].
 */
@Composable
fun ChatComparisonScreen(
    conversationId: String?,
    onBack: () -> Unit,
    initialFakeProfile: FakeLoadProfile = FakeLoadProfile.Medium,
) {
    // These flags live in remember and not in rememberSaveable, so they survive recomposition but
    // return to their defaults when the activity is recreated.
    var useV2 by remember { mutableStateOf(true) }
    var v2Mode by remember { mutableStateOf(V2RowMode.PRODUCTION) }
    var fakeProfile by remember { mutableStateOf(initialFakeProfile) }
    var showFrames by remember { mutableStateOf(true) }
    var showSurgicalProtocol by remember { mutableStateOf(false) }

    // Keyed on fakeProfile, so picking a different size chip regenerates the data, and every
    // remember below that depends on it is recomputed in turn.
    val fakeMessages = remember(fakeProfile) { FakeDataSource.generate(fakeProfile) }
    val fakeReversedIds = remember(fakeMessages) {
        // Sorts oldest first and then reverses, so the list is newest first. For ids a, b, c with
        // timestamps 10, 30, 20 the sort gives a, c, b and the result is b, c, a. With
        // reverseLayout index 0 (b) is drawn at the bottom.
        fakeMessages.sortedBy { it.timestampMillis }.asReversed().map { it.id }
    }
    val renderMessages = remember(fakeMessages) { projectToRenderMessages(fakeMessages) }
    // Gives the Rich-only rows an id lookup. If two messages share an id, associateBy keeps the
    // later one.
    val renderMap = remember(renderMessages) {
        renderMessages.associateBy { it.id }
    }

    val harnessH = ChatViewportDebug.harnessFixedListHeight

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The panel has no state of its own for these controls. Each setter writes one of the
            // vars above, and that recomposes both the panel and the list region.
            ChatComparisonHarnessPanel(
                profile = fakeProfile,
                onFakeProfileChange = { fakeProfile = it },
                showSurgicalProtocol = showSurgicalProtocol,
                onToggleProtocol = { showSurgicalProtocol = !showSurgicalProtocol },
                useV2 = useV2,
                onUseV2Change = { useV2 = it },
                mode = v2Mode,
                onV2ModeChange = { v2Mode = it },
                showFrames = showFrames,
                onShowFramesChange = { showFrames = it },
            )
        }
        // weight(1f) gives the list region all the height left after the panel has been measured,
        // so a longer panel, such as one with the test order expanded, shrinks the list.
        Box(modifier = Modifier.weight(1f)) {
            ChatComparisonScreenListRegion(
                fakeMessages = fakeMessages,
                conversationId = conversationId,
                onBack = onBack,
                useV2 = useV2,
                v2Mode = v2Mode,
                showFrames = showFrames,
                fakeReversedIds = fakeReversedIds,
                renderMap = renderMap,
            )
        }
    }
}

/**
 * Emits its children straight into the caller's Column, so the texts, rows and spacers stack
 * vertically only because of that parent.
 */
@Composable
private fun ChatComparisonHarnessPanel(
    profile: FakeLoadProfile,
    onFakeProfileChange: (FakeLoadProfile) -> Unit,
    showSurgicalProtocol: Boolean,
    onToggleProtocol: () -> Unit,
    useV2: Boolean,
    onUseV2Change: (Boolean) -> Unit,
    mode: V2RowMode,
    onV2ModeChange: (V2RowMode) -> Unit,
    showFrames: Boolean,
    onShowFramesChange: (Boolean) -> Unit,
) {
    val hFix = ChatViewportDebug.harnessFixedListHeight
    val vV1Bars = ChatViewportDebug.harnessStripNavBars
    val fixedV2 = ChatViewportDebug.chatFixedListHeight
    val stripV2 = ChatViewportDebug.chatStripInsets

    // Takes one snapshot at first composition, so the text shows values at once instead of waiting
    // for the first tick.
    var productionMetrics by remember { mutableStateOf(ChatScrollDebugMetrics.snapshotForDebug()) }
    // Refresh the production scroll metrics once a second.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled, which happens when the panel leaves
        // composition. delay is the suspension point where that cancellation takes effect.
        while (true) {
            delay(1000)
            productionMetrics = ChatScrollDebugMetrics.snapshotForDebug()
        }
    }

    Text(
        "A/B: V2 = fake ($profile). V1 = this chat’s DB (counts won’t match fake). On fast phones Minimal vs Rich often feels the same — use Large + logcat, " +
            "or fling “load older” in Production.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(6.dp))
    Text("Fake size", style = MaterialTheme.typography.labelMedium)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip is built per enum entry, in declaration order, and a chip shows as selected
        // when its entry equals the current profile.
        FakeLoadProfile.entries.forEach { p ->
            FilterChip(
                selected = profile == p,
                onClick = { onFakeProfileChange(p) },
                label = {
                    Text(
                        when (p) {
                            // Used as an expression over the enum, this when must cover every
                            // entry, so adding a FakeLoadProfile value fails to compile until a
                            // label is added here.
                            FakeLoadProfile.Small -> "1k"
                            FakeLoadProfile.Medium -> "5k"
                            FakeLoadProfile.Large -> "10k"
                        },
                    )
                },
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    Text(
        if (showSurgicalProtocol) "Test order ▲" else "Test order (tap) ▼",
        modifier = Modifier.clickable { onToggleProtocol() },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
    // The test-order text is composed only while expanded, and the header text above switches its
    // arrow to match.
    if (showSurgicalProtocol) {
        Text(
            "0) Lab routes use fullscreen Nav dialog — not Scaffold bottom-nav padding (see docs/COMPOSE_SCAFFOLD_VIEWPORT_JUMP.md). Whole-page jump was shell, not LazyColumn.\n" +
                "1) V2 Minimal — baseline. Not smooth → look outside chat (device / global).\n" +
                "2) V2 Rich only vs Minimal — row/rendering cost.\n" +
                "3) V2 Production vs Rich only — engine / window / anchor cost (Large exercises viewport expansion).\n" +
                "4) V2 Production vs V1 — architecture & side-channels (navigate with conversationId).\n" +
                "Killer signal: V2 Rich-only smooth, V1 janky → same row idea, different system → flows / state.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
    }
    Spacer(Modifier.height(8.dp))

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("Use Chat v2")
        Switch(checked = useV2, onCheckedChange = onUseV2Change)
    }
    // The mode chips are hidden when V2 is off, but v2Mode keeps its value, so switching V2 back
    // on restores the last mode.
    if (useV2) {
        Text("V2 row mode", style = MaterialTheme.typography.labelMedium)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            V2RowMode.entries.forEach { m ->
                FilterChip(
                    selected = mode == m,
                    onClick = { onV2ModeChange(m) },
                    label = {
                        Text(
                            when (m) {
                                V2RowMode.PRODUCTION -> "Production"
                                V2RowMode.MINIMAL_TEXT -> "Minimal"
                                V2RowMode.RICH_ROW_ONLY -> "Rich only"
                            },
                        )
                    },
                )
            }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("Frame metrics (logcat)")
        Switch(checked = showFrames, onCheckedChange = onShowFramesChange)
    }
    // Shows the snapshot's string form as it is, refreshed by the one-second loop above.
    Text(
        "Production metrics: $productionMetrics",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Picks exactly one list to compose from the two flags. Switching branches removes the previous
 * list from composition, together with its remembered scroll state.
 */
@Composable
private fun ChatComparisonScreenListRegion(
    fakeMessages: List<DomainMessage>,
    conversationId: String?,
    onBack: () -> Unit,
    useV2: Boolean,
    v2Mode: V2RowMode,
    showFrames: Boolean,
    fakeReversedIds: List<String>,
    renderMap: Map<String, RenderMessage>,
) {
    if (useV2) {
        when (v2Mode) {
            V2RowMode.PRODUCTION -> {
                // Production receives the full domain message list and handles its own frame
                // metrics through the flag, while the other two modes add the overlay themselves.
                ChatV2Screen(
                    messages = fakeMessages,
                    showFrameMetrics = showFrames,
                )
            }
            V2RowMode.MINIMAL_TEXT -> {
                // The overlay is placed after the list in the Box, so it is drawn on top of the
                // list.
                Box(modifier = Modifier.fillMaxSize()) {
                    MinimalTextList(fakeReversedIds)
                    if (showFrames) {
                        FrameMetricsOverlay()
                    }
                }
            }
            V2RowMode.RICH_ROW_ONLY -> {
                Box(modifier = Modifier.fillMaxSize()) {
                    RichRowOnlyList(fakeReversedIds, renderMap)
                    if (showFrames) {
                        FrameMetricsOverlay()
                    }
                }
            }
        }
    } else {
        // A null, empty or whitespace-only id such as "  " becomes null here, so the hint text is
        // shown instead of opening ChatScreen.
        val resolvedId = conversationId?.takeIf { it.isNotBlank() }
        if (resolvedId != null) {
            // Passes empty lambdas for the last two callback parameters, so those actions do
            // nothing inside this harness.
            ChatScreen(
                resolvedId,
                onBack,
                { },
                { _, _ -> },
            )
        } else {
            Text(
                "V1: pass a conversationId (e.g. from navigation) to load DB chat.",
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}

@Composable
private fun MinimalTextList(reversedIds: List<String>) {
    val listState = rememberLazyListState()
    // reverseLayout puts index 0, the newest id, at the bottom and starts the list scrolled to it.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        reverseLayout = true,
    ) {
        // The item lambda calls the object returned by MinimalTextItem with the LazyItemScope
        // receiver and the index.
        items(
            count = reversedIds.size,
            key = MinimalTextKeySelector(MinimalTextIdentity, reversedIds),
        ) { index ->
            MinimalTextItem(reversedIds)(this, index)
        }
    }
}

@Composable
private fun RichRowOnlyList(
    reversedIds: List<String>,
    renderMap: Map<String, RenderMessage>,
) {
    // Each list keeps its own LazyListState, so the two reduced modes do not share a scroll
    // position.
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        reverseLayout = true,
    ) {
        // Unlike the minimal list, this one also supplies a contentType selector, and each row is
        // built from both the id list and the render map.
        items(
            count = reversedIds.size,
            key = RichRowKeySelector(RichRowIdentity, reversedIds),
            contentType = RichRowContentTypeSelector(RichRowMessageType, reversedIds),
        ) { index ->
            RichRowItem(reversedIds, renderMap)(this, index)
        }
    }
}
