/*
 * Shows a chat message list in a reversed LazyColumn, fed by windowed snapshots from a
 * ChatV2Engine. Messages come from the caller or, when null, from fake data generated for the
 * chosen profile. A snapshotFlow reports the highest visible index back to the engine, and a new
 * snapshot is published only when the engine reports a change. A ChatV2ListController shares the
 * same engine, list state and snapshot state, and is handed to the caller whenever a new
 * controller is created.
 */
package com.miravo.xentrop.ui.chatv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.miravo.xentrop.ui.chatv2.data.DomainMessage
import com.miravo.xentrop.ui.chatv2.data.FakeDataSource
import com.miravo.xentrop.ui.chatv2.data.FakeLoadProfile
import com.miravo.xentrop.ui.chatv2.perf.FrameMetricsOverlay
import com.miravo.xentrop.ui.chatv2.row.MessageRowRich
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun ChatV2Screen(
    messages: List<DomainMessage>? = null,
    fakeProfile: FakeLoadProfile = FakeLoadProfile.Small,
    showFrameMetrics: Boolean = false,
    onListControllerReady: (ChatV2ListController) -> Unit = {},
) {
    // Fake data is regenerated only when fakeProfile changes; caller-supplied messages are used as
    // given.
    val source = messages ?: remember(fakeProfile) { FakeDataSource.generate(fakeProfile) }

    val engine = remember { ChatV2Engine() }
    // Inside remember, reset runs once per source and engine pair rather than on every
    // recomposition, and its snapshot seeds the state.
    val state = remember(source, engine) {
        engine.reset(source)
        mutableStateOf(engine.snapshotWindowed())
    }
    // Keyed on source, so new data starts with a fresh scroll position.
    val listState = remember(source) { LazyListState() }
    val scope = rememberCoroutineScope()
    val controller = remember(engine, listState, scope) {
        ChatV2ListController(
            scope = scope,
            engine = engine,
            listState = listState,
            getState = { state.value },
            setState = { state.value = it },
        )
    }

    LaunchedEffect(controller) {
        onListControllerReady(controller)
    }

    LaunchedEffect(engine, listState) {
        snapshotFlow {
            // With reverseLayout, index 0 sits at the bottom, so the largest visible index is the
            // row nearest the top of the screen; this yields 0 when nothing is laid out.
            listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: 0
        }
            .distinctUntilChanged()
            .collect { topVisibleExt ->
                val changed = engine.onViewportChanged(lastVisibleItemIndex = topVisibleExt, scrollVelocityPxPerSec = 0f)
                if (changed) {
                    state.value = engine.snapshotWindowed()
                }
            }
    }

    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.background,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                reverseLayout = true,
            ) {
                val isScrolling = listState.isScrollInProgress
                val displayIds = state.value.orderedIds
                // Keying by id keeps row identity across snapshots; an id with no entry in items
                // renders nothing.
                items(displayIds, key = { it }, contentType = { "msg" }) { messageId ->
                    state.value.items[messageId]?.let { msg ->
                        MessageRowRich(
                            msg = msg,
                            isScrolling = isScrolling,
                        )
                    }
                }
            }
        }
    }

    if (showFrameMetrics) {
        FrameMetricsOverlay()
    }
}
