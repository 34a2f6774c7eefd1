/*
 * Chooses what the chat's main body shows from three modes, checked in priority order. Selection
 * mode shows an action bar for the selected messages. Search mode shows a search bar wired to the
 * view model. Otherwise the conversation is shown inside a voice-playback scope. Every input is
 * read from a state holder passed in by the caller, so the chosen branch changes on recomposition
 * when those states change. The six selection actions all receive the same message list, view
 * model, clipboard and shared state holders.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.semantics
import com.miravo.xentrop.ui.components.TerraSelectionActionBar

@Composable
internal fun ChatMainBodyInnerContent(
    flatMessagesChronological: List<MessageUiModel>,
    isInSelectionModeDelegate: State<Boolean>,
    selectedMessageIdsDelegate: MutableState<Set<String>>,
    viewModel: ChatViewModel,
    clipboardManager: ClipboardManager,
    pendingDeleteMessagesDelegate: MutableState<List<MessageUiModel>>,
    messageInfoTargetDelegate: MutableState<MessageUiModel?>,
    isSearchActiveDelegate: State<Boolean>,
    searchQueryDelegate: State<String>,
    searchResultsDelegate: State<List<MessageUiModel>>,
    searchIndexDelegate: State<Int>,
    listState: LazyListState,
    uiState: ChatScreenUiProjection,
    onBackClick: () -> Unit,
    showContactDetailsDelegate: MutableState<Boolean>,
    onVerifyClick: (String) -> Unit,
    onCallClick: (isVideo: Boolean, authToken: String) -> Unit,
    isRecordingDelegate: MutableState<Boolean>,
    inputFocusedDelegate: MutableState<Boolean>,
) {
    // Selection is checked before search, so if both flags are true, only the selection bar shows.
    val isInSelectionMode by isInSelectionModeDelegate
    val selectedMessageIds by selectedMessageIdsDelegate
    val isSearchActive by isSearchActiveDelegate
    val searchQuery by searchQueryDelegate
    val searchResults by searchResultsDelegate
    val searchIndex by searchIndexDelegate

    if (isInSelectionMode) {
        // Filtering the chronological list, rather than looking up each id, keeps the selected
        // messages in chat order and drops ids that are no longer in the list. This list can
        // therefore be shorter than selectedMessageIds.
        val selectedMessages = flatMessagesChronological
            .filter { selectedMessageIds.contains(it.id) }
        // With exactly one selection this is that message. The size checks below keep every flag
        // false when several messages are selected, where this would only be the earliest one.
        val selectedSingle = selectedMessages.firstOrNull()
        // Copy needs one TEXT message with non-blank content. For example, a single text message
        // whose content is null or only spaces leaves copy disabled.
        val canCopy = selectedMessages.size == 1 &&
            selectedSingle?.type == MessageType.TEXT &&
            !selectedSingle.content.isNullOrBlank()
        // Edit also requires the message to be the user's own and not deleted. The comparison with
        // true keeps a null selectedSingle from passing.
        val canEdit = selectedMessages.size == 1 &&
            selectedSingle?.isFromMe == true &&
            selectedSingle.type == MessageType.TEXT &&
            !selectedSingle.isDeleted
        // Forward and delete-for-everyone follow the same rule: one selected message that is not a
        // CALL entry.
        val canForward = selectedMessages.size == 1 &&
            selectedSingle?.type != MessageType.CALL
        val canDeleteForAll = selectedMessages.size == 1 &&
            selectedSingle?.type != MessageType.CALL
        // The count comes from the raw id set, not from the filtered list, so ids missing from the
        // current messages still count.
        val selectedCount = selectedMessageIds.size
        // remember creates this clear-selection callback once for this position in the composition
        // and reuses it across recompositions.
        val onClearSelectionBar = remember { ChatMainBodyClearSelection(selectedMessageIdsDelegate) }
        // The six action callbacks are built fresh on each recomposition, so each one holds the
        // message list from the latest recomposition.
        TerraSelectionActionBar(
            selectedCount = selectedCount,
            canCopy = canCopy,
            canEdit = canEdit,
            canForward = canForward,
            canDeleteForAll = canDeleteForAll,
            onClearSelection = onClearSelectionBar,
            onCopyClick = ChatMainBodyCopyAction(flatMessagesChronological, viewModel, clipboardManager, selectedMessageIdsDelegate, pendingDeleteMessagesDelegate, messageInfoTargetDelegate),
            onEditClick = ChatMainBodyEditAction(flatMessagesChronological, viewModel, clipboardManager, selectedMessageIdsDelegate, pendingDeleteMessagesDelegate, messageInfoTargetDelegate),
            onForwardClick = ChatMainBodyForwardAction(flatMessagesChronological, viewModel, clipboardManager, selectedMessageIdsDelegate, pendingDeleteMessagesDelegate, messageInfoTargetDelegate),
            onDeleteClick = ChatMainBodyDeleteAction(flatMessagesChronological, viewModel, clipboardManager, selectedMessageIdsDelegate, pendingDeleteMessagesDelegate, messageInfoTargetDelegate),
            onDeleteForAllClick = ChatMainBodyDeleteForEveryoneAction(flatMessagesChronological, viewModel, clipboardManager, selectedMessageIdsDelegate, pendingDeleteMessagesDelegate, messageInfoTargetDelegate),
            onInfoClick = ChatMainBodyInfoAction(flatMessagesChronological, viewModel, clipboardManager, selectedMessageIdsDelegate, pendingDeleteMessagesDelegate, messageInfoTargetDelegate),
            modifier = Modifier.semantics(properties = ChatMainBodyLiveRegion),
        )
    } else if (isSearchActive) {
        // The result count and current index come from the delegates read above. Each of the four
        // callbacks wraps the view model.
        ChatSearchBar(
            query = searchQuery,
            resultCount = searchResults.size,
            currentIndex = searchIndex,
            onQueryChange = ChatMainBodySearchQueryChange(viewModel),
            onPrevious = ChatMainBodySearchPrev(viewModel),
            onNext = ChatMainBodySearchNext(viewModel),
            onClose = ChatMainBodySearchClose(viewModel),
        )
    } else {
        // In the default mode, the list state, UI projection, callbacks, and the recording and
        // input-focus holders pass straight through to the voice-playback content.
        VoicePlaybackScope(
            VoicePlaybackContent(
                listState,
                uiState,
                onBackClick,
                showContactDetailsDelegate,
                onVerifyClick,
                onCallClick,
                isRecordingDelegate,
                inputFocusedDelegate,
            )
        )
    }
}
