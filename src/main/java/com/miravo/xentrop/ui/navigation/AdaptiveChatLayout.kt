/*
 * Shows a two-pane chat layout, with the conversation list on the left and, on the right, either
 * the chosen conversation or a placeholder prompt. A tap on the list records the tapped id and
 * launches a coroutine that waits for ChatViewModel.preloadAwait before it selects that
 * conversation. Two remembered state values share the work: latestTappedConversationId drops
 * preloads that finish after a newer tap, and selectedConversationId decides what the right pane
 * renders. Pressing back in the chat clears the selection, which brings the placeholder back.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.screens.chat.ChatScreen
import com.miravo.xentrop.ui.screens.chat.ChatViewModel
import com.miravo.xentrop.ui.screens.conversations.ConversationsScreen
import kotlinx.coroutines.launch

@Composable
fun AdaptiveChatLayout(
    onNewChatClick: () -> Unit,
    onCallClick: (Boolean, String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null value means no chat is shown. It is set only after a preload completes, and it is
    // cleared by the chat's back action.
    var selectedConversationId by remember { mutableStateOf<String?>(null) }
    // If the user taps A and then B, and A's preload finishes after the tap on B, this holds B.
    // A's completion is therefore ignored, and only B's completion selects B.
    var latestTappedConversationId by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composition, so pending preloads are cancelled when the layout
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    Row(modifier = modifier.fillMaxSize()) {
        // Left pane — conversation list, 35% of the width
        // fillMaxHeight ensures the list always has bounded height
        ConversationsScreen(
            onConversationClick = { conversationId ->
                latestTappedConversationId = conversationId
                coroutineScope.launch {
                    // Preload first so the ViewModel is ready before the pane opens
                    ChatViewModel.preloadAwait(conversationId)
                    // The selection changes only after the preload returns, and only if this is
                    // still the most recently tapped conversation.
                    if (latestTappedConversationId == conversationId) {
                        selectedConversationId = conversationId
                    }
                }
            },
            onNewChatClick = onNewChatClick,
            selectedConversationId,
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.35f)
        )

        // The divider has no weight, so its 0.5dp is measured first. The 0.35 and 0.65 weights
        // then split the remaining width.
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
        )

        // Right pane — chat detail, remaining 65%
        // Wrapped in Box with TopStart alignment so the chat is never centered or squeezed
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.65f),
            contentAlignment = Alignment.TopStart
        ) {
            // ChatScreen is composed only while a selection exists, and its back callback sets the
            // selection to null.
            if (selectedConversationId != null) {
                ChatScreen(
                    conversationId = selectedConversationId!!,
                    onBackClick = { selectedConversationId = null },
                    onCallClick = onCallClick
                )
            } else {
                // The box fills the pane so that the prompt sits in the center.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Select a conversation",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
