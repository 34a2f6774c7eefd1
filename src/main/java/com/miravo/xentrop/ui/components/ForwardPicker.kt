/*
 * Implements the forward-to-chat picker. TerraForwardDialog keeps the search text in one state and
 * filters the given conversations by it on each recomposition. It hands the rows, colors and
 * callbacks to ForwardDialogContent inside a full-screen dialog. The other composables are that
 * screen's pieces: a top bar with a back button, a search field with a placeholder, an empty state
 * that tells an empty list from an empty search, a section header and one conversation row. The
 * two objects give single shared instances for the lazy-list key and content type, and the query
 * writer is a class that holds the state it writes.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.miravo.xentrop.ui.theme.Ton618Typography

/** A conversation the forward picker can send to. */
data class ForwardConversation(
    val id: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val isSavedMessages: Boolean = false,
)

/**
 * Full-screen picker for forwarding a message: search by name, tap a conversation to pick it.
 * The query starts empty each time the dialog opens.
 */
@Composable
fun TerraForwardDialog(
    conversations: List<ForwardConversation>,
    onSelectConversation: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val tokens = rememberGlassTokens()
    /**
     * Not keyed, so the text lasts as long as this composable stays in composition.
     */
    val queryState = remember { mutableStateOf("") }
    /**
     * Filtering uses the trimmed text while the state keeps what was typed. For example, " ana "
     * matches Diana, and a query of only spaces shows every conversation.
     */
    val query = queryState.value.trim()
    val filtered = if (query.isEmpty()) conversations
    else conversations.filter { it.displayName.contains(query, ignoreCase = true) }
    /**
     * The page, bar and divider colors are chosen from tokens.isDark.
     */
    val pageColor = if (tokens.isDark) Color.Black else Color(0xFFF5F7FA)
    val chromeColor = if (tokens.isDark) Color(0xFF0B0E12) else Color.White
    val dividerColor = if (tokens.isDark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.07f)
    /**
     * usePlatformDefaultWidth false lets the dialog span the whole screen, and
     * decorFitsSystemWindows false lets its content extend behind the system bars.
     */
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Gets the raw query state rather than the trimmed text, together with the already
        // filtered list.
        ForwardDialogContent(
            pageColor, tokens, chromeColor, dividerColor, onDismiss, filtered, queryState, onSelectConversation
        )()
    }
}

/** Writes each edit of the search field into the picker's query. */
internal class ForwardQueryChange(private val queryState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stores the value exactly as typed; trimming happens only where the dialog reads it.
        queryState.value = value
    }
}

/** Lazy-list key of a row: the conversation id, which is unique in the list. */
internal object ForwardConversationKey : (ForwardConversation) -> Any {
    /**
     * Ids must not repeat, because lazy lists reject duplicate keys.
     */
    override fun invoke(conversation: ForwardConversation): Any = conversation.id
}

/** All rows share one content type, so they reuse each other's compositions. */
internal object ForwardContentType : (ForwardConversation) -> Any? {
    override fun invoke(conversation: ForwardConversation): Any? = "forward_conversation"
}

/**
 * Back arrow, a title with a subtitle, and a forward icon with no action, above a hairline; onBack
 * is the bar's only callback.
 */
@Composable
internal fun ForwardPickerTopBar(
    textPrimary: Color,
    textSecondary: Color,
    accent: Color,
    chromeColor: Color,
    dividerColor: Color,
    onBack: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(chromeColor)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Forward to",
                    style = MaterialTheme.typography.titleMedium,
                    color = textPrimary,
                    letterSpacing = Ton618Typography.trackingTitle
                )
                Text(
                    text = "Encrypted again for each recipient",
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecondary
                )
            }
            Icon(
                Icons.AutoMirrored.Outlined.Forward,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.padding(end = 16.dp).size(20.dp)
            )
        }
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
    }
}

@Composable
internal fun ForwardSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    textPrimary: Color,
    textMuted: Color,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(textPrimary.copy(alpha = 0.06f))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Outlined.Search, contentDescription = null, tint = textMuted, modifier = Modifier.size(18.dp))
            Box(modifier = Modifier.weight(1f)) {
                // The placeholder sits under the field in the same Box and shows only while the
                // given query is empty, so even a typed space hides it.
                if (query.isEmpty()) {
                    Text("Search chats", color = textMuted, style = MaterialTheme.typography.bodyMedium)
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    singleLine = true,
                    textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                    cursorBrush = SolidColor(accent),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
internal fun ForwardFullScreenEmptyState(
    query: String,
    textSecondary: Color,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, tint = accent.copy(alpha = 0.6f), modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        // A blank query means there was nothing to list at all; otherwise the query is quoted in
        // the message.
        Text(
            text = if (query.isBlank()) "No chats to forward to yet" else "No chats match \"$query\"",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
internal fun ForwardHeaderItem(tokens: GlassTokens) {
    Text(
        text = "CHATS",
        style = MaterialTheme.typography.labelSmall,
        color = tokens.textMuted,
        letterSpacing = Ton618Typography.trackingWide,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
    )
}

/** Row [index] of [conversations]; a hairline separates it from the next row. */
@Composable
internal fun ForwardConversationItem(
    conversations: List<ForwardConversation>,
    index: Int,
    tokens: GlassTokens,
    dividerColor: Color,
    onSelectConversation: (String) -> Unit,
) {
    // index must be a valid position in conversations, since the row reads the list directly.
    val conversation = conversations[index]
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectConversation(conversation.id) }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TerraAvatar(
                displayName = conversation.displayName,
                size = TerraAvatarSize.Small,
                imageUrl = conversation.avatarUrl
            )
            // Saved Messages rows show that fixed label, but the avatar and the search filter
            // still use displayName.
            Text(
                text = if (conversation.isSavedMessages) "Saved Messages" else conversation.displayName,
                color = tokens.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
        // There is no divider after the last row, and each line starts 68 dp in rather than at the
        // edge.
        if (index < conversations.lastIndex) {
            HorizontalDivider(color = dividerColor, thickness = 0.5.dp, modifier = Modifier.padding(start = 68.dp))
        }
    }
}
