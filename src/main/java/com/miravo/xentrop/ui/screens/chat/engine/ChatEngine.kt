/*
 * Turns grouped chat rows into a keyed render snapshot published through a state flow.
 * setFromGroupedList rebuilds keys, items and derived data from a full list, and skips the work
 * when the list and conversation match what was last applied. tryPatchInPlaceForSameMessageOrder
 * swaps updated message payloads into existing rows without rebuilding keys, and reset clears
 * everything. All three share lastGroupedApplied and the flow's current value, and they are
 * synchronized on the engine, so each read-compare-write runs as one step.
 */
package com.miravo.xentrop.ui.screens.chat.engine

import com.miravo.xentrop.ui.screens.chat.ChatListItem
import com.miravo.xentrop.ui.screens.chat.MessageUiModel
import com.miravo.xentrop.ui.screens.chat.buildChatRenderDerivedDataFromGrouped
import com.miravo.xentrop.ui.screens.chat.mediaGroupStableKey
import com.miravo.xentrop.ui.screens.chat.patchChatRenderDerivedDataForSameMessageOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stabilized render model for the chat timeline. UI renders from [state] (ordered keys +
 * items keyed by them).
 */
class ChatEngine {
    /**
     * Null until a call assigns it, so the first setFromGroupedList always publishes, whether its
     * list is empty or not.
     */
    private var lastGroupedApplied: List<ChatListItem>? = null

    private val _state =
            MutableStateFlow(ChatRenderState(emptyList(), emptyMap()))

    val state: StateFlow<ChatRenderState> = _state.asStateFlow()

    @Synchronized
    fun reset(conversationId: String? = null) {
        // An empty list here lets a following empty set for the same conversation return early.
        lastGroupedApplied = emptyList()
        _state.value = ChatRenderState(emptyList(), emptyMap(), conversationId)
    }

    /**
     * Apply grouped rows (single canonical list) including DateHeader keys.
     * This class does not insert [ChatListItem.DateHeader] rows itself.
     */
    @Synchronized
    fun setFromGroupedList(
        grouped: List<ChatListItem>,
        conversationId: String? = _state.value.conversationId
    ) {
        if (grouped.isEmpty()) {
            // An empty input republishes only when something differs: the last applied list wasn't
            // empty, keys are present, or the conversation changed.
            if (lastGroupedApplied?.isEmpty() == true &&
                _state.value.orderedKeys.isEmpty() &&
                _state.value.conversationId == conversationId
            ) {
                return
            }
            lastGroupedApplied = emptyList()
            _state.value = ChatRenderState(emptyList(), emptyMap(), conversationId)
            return
        }
        // Unchanged rows for the same conversation leave the state untouched, so collectors see no
        // new emission; a different conversation id always rebuilds, even with equal rows.
        if (lastGroupedApplied != null && _state.value.conversationId == conversationId && chatListItemsEqual(lastGroupedApplied!!, grouped)) {
            return
        }
        lastGroupedApplied = grouped
        // Keys keep list order while the map finds rows by key; for example, a DateHeader keyed k
        // becomes hdr_k and a SingleMessage uses its message id.
        val keys = ArrayList<String>(grouped.size)
        val itemsMap = LinkedHashMap<String, ChatListItem>(grouped.size)
        for (item in grouped) {
            val k = keyFor(item)
            keys.add(k)
            itemsMap[k] = item
        }
        // Derived data is rebuilt from the whole grouped list here, whereas the patch path adjusts
        // the previous derived data.
        val derived = buildChatRenderDerivedDataFromGrouped(grouped)
        _state.value =
                ChatRenderState(
                        orderedKeys = keys,
                        items = itemsMap,
                        conversationId = conversationId,
                        derivedData = derived
                )
    }

    /**
     * Fast path: same length and same message [MessageUiModel.id] order, but some rows need patched
     * [MessageUiModel] payloads. Returns false if identity diverged, the state is empty, or any id
     * is missing from [ChatRenderState.items].
     */
    @Synchronized
    fun tryPatchInPlaceForSameMessageOrder(
            prev: List<MessageUiModel>,
            next: List<MessageUiModel>
    ): Boolean {
        // Example: prev ids [a, b] with next ids [a, c] return false here without touching the
        // state; [a, b] with an edited b passes on.
        if (prev.size != next.size) return false
        for (i in prev.indices) {
            if (prev[i].id != next[i].id) return false
        }
        val current = _state.value
        // There is nothing to patch before any rows are published.
        if (current.orderedKeys.isEmpty()) return false

        // Ids match pairwise with prev, so every row message found below should have its
        // counterpart in next.
        val byId = next.associateBy { it.id }

        var structuralChange = false
        // Built separately, so an early false return leaves the published state and
        // lastGroupedApplied unchanged.
        val newItems = LinkedHashMap<String, ChatListItem>(current.items.size)
        for (key in current.orderedKeys) {
            val item =
                    current.items[key]
                            ?: run {
                                // A key with no item aborts the whole patch; this return exits the
                                // function, not just the run block.
                                return false
                            }
            when (item) {
                is ChatListItem.DateHeader -> newItems[key] = item
                is ChatListItem.SingleMessage -> {
                    // A message that is shown in the rows but absent from next aborts the patch,
                    // and an equal payload keeps the original row instance.
                    val patched = byId[item.message.id] ?: return false
                    if (patched == item.message) {
                        newItems[key] = item
                    } else {
                        structuralChange = true
                        newItems[key] = item.copy(message = patched)
                    }
                }
                is ChatListItem.MediaGroup -> {
                    // Because map is inline, return false leaves the function; otherwise each
                    // group member is replaced by next's version, in group order.
                    val items = item.messages.map { b -> byId[b.id] ?: return false }
                    if (items == item.messages) {
                        newItems[key] = item
                    } else {
                        structuralChange = true
                        newItems[key] = item.copy(messages = items)
                    }
                }
            }
        }
        // No payload differed, so the current state already matches and no emission or bookkeeping
        // update is needed.
        if (!structuralChange) return true

        val orderedGrouped =
                current.orderedKeys.map { k ->
                    newItems[k]!!
                }
        // Records the patched rows, so a later setFromGroupedList with the same content is
        // recognized as already applied.
        lastGroupedApplied = orderedGrouped

        val newOrderedKeys = current.orderedKeys.toList()
        // Keys and conversation carry over; only items change, and derived data is patched from
        // the previous value and next rather than rebuilt.
        _state.value =
                ChatRenderState(
                        orderedKeys = newOrderedKeys,
                        items = newItems,
                        conversationId = current.conversationId,
                        derivedData =
                                patchChatRenderDerivedDataForSameMessageOrder(
                                        current.derivedData,
                                        next
                                )
                )
        return true
    }

    /**
     * Header keys get an hdr_ prefix to separate them from message ids, and a media group's key is
     * computed from all of its messages.
     */
    private fun keyFor(item: ChatListItem): String =
            when (item) {
                is ChatListItem.DateHeader -> "hdr_${item.key}"
                is ChatListItem.SingleMessage -> item.message.id
                is ChatListItem.MediaGroup -> mediaGroupStableKey(item.messages)
            }
}
