/*
 * Applies engine mutations inside a coroutine that first notes whether the list sits at the newest
 * item, captures a scroll anchor if it does not, then mutates the engine and publishes a new
 * windowed snapshot through setState. Afterwards it scrolls to index 0 or restores the anchor
 * against the newly published ids. Both mutation methods share one job field, so starting either
 * cancels whichever is still in flight. With CoroutineStart.ATOMIC, a job cancelled before it
 * starts still begins running, and cancellation can only stop it at a suspension point.
 */
package com.miravo.xentrop.ui.chatv2

import androidx.compose.foundation.lazy.LazyListState

import com.miravo.xentrop.ui.chatv2.data.DomainMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * **Anchor-safe mutations** — each append/patch cancels the previous one, so at most one
 * snapshot + anchor restore runs at a time.
 */
class ChatV2ListController(
    private val scope: CoroutineScope,
    private val engine: ChatV2Engine,
    private val listState: LazyListState,
    private val getState: () -> ChatV2State,
    private val setState: (ChatV2State) -> Unit,
) {
    /**
     * Latest mutation job; each call replaces it.
     */
    private var anchorMutationJob: Job? = null

    fun appendMessage(message: DomainMessage) {
        anchorMutationJob?.cancel()
        anchorMutationJob =
            scope.launch(start = CoroutineStart.ATOMIC) {
                val currentIds = getState().orderedIds
                // Checked before the mutation, so the choice reflects where the user was looking.
                val atNewest = listState.isScrolledToNewest()
                val anchor =
                    if (!atNewest) {
                        // Captured against the ids currently shown, before they change.
                        listState.captureAnchor(currentIds)
                    } else {
                        null
                    }

                engine.append(message)
                // After append the snapshot spans the full list, since append widens the window.
                setState(engine.snapshotWindowed())

                when {
                    atNewest -> {
                        // Index 0 is the newest message in the newest-first order.
                        listState.scrollToItem(0)
                    }
                    anchor != null -> {
                        listState.restoreAnchorStable(
                            anchor,
                            getState().orderedIds,
                            true,
                            true,
                        )
                    }
                }
            }
    }

    fun patchMessage(
        id: String,
        transform: (DomainMessage) -> DomainMessage,
    ) {
        anchorMutationJob?.cancel()
        anchorMutationJob =
            scope.launch(start = CoroutineStart.ATOMIC) {
                val currentIds = getState().orderedIds
                // Same capture-mutate-publish-restore sequence as appendMessage.
                val atNewest = listState.isScrolledToNewest()
                val anchor =
                    if (!atNewest) {
                        listState.captureAnchor(currentIds)
                    } else {
                        null
                    }

                // patchDomain leaves the window size unchanged, unlike append.
                engine.patchDomain(id, transform)
                setState(engine.snapshotWindowed())

                when {
                    atNewest -> {
                        listState.scrollToItem(0)
                    }
                    anchor != null -> {
                        listState.restoreAnchorStable(
                            anchor,
                            getState().orderedIds,
                            true,
                            true,
                        )
                    }
                }
            }
    }
}
