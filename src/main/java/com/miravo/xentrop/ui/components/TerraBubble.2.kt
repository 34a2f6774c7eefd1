package com.miravo.xentrop.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun MessageBodyText(
    content: String,
    formattedContent: AnnotatedString?,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Unformatted messages use the plain String overload. Both branches must pass the same style,
    // color and overflow arguments.
    if (formattedContent == null) {
        Text(
            text = content,
            modifier = modifier,
            style = style,
            color = color,
            maxLines = maxLines,
            overflow = overflow
        )
        return
    }

    Text(
        text = formattedContent,
        modifier = modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow
    )
}

private fun shouldUseCompactTextMetadata(
    content: String,
    hasUrl: Boolean,
    status: MessageStatus,
    replyToContent: String?,
    replyToSenderName: String?,
    isEdited: Boolean,
): Boolean {
    // Compact metadata needs a single line of at most 24 characters, for example "On my way" (9
    // characters). Both '\n' and '\r' count as breaks. URL previews, replies, edits and failures
    // all rule it out, since the last two add text to the metadata row.
    return content.isNotBlank() &&
        content.length <= 24 &&
        !content.contains('\n') &&
        !content.contains('\r') &&
        !hasUrl &&
        replyToContent == null &&
        replyToSenderName == null &&
        !isEdited &&
        status != MessageStatus.FAILED
}

/**
 * This when is an expression with no else, so every MessageStatus value needs its own label here.
 */
private fun messageStatusSemanticsLabel(status: MessageStatus): String = when (status) {
    MessageStatus.SENDING -> "queued for relay"
    MessageStatus.SENT -> "on relay"
    MessageStatus.DELIVERED -> "delivered receipt"
    MessageStatus.READ -> "read receipt"
    MessageStatus.FAILED -> "failed"
}

@Composable
private fun MessageMetadataRow(
    timestamp: String,
    isFromMe: Boolean,
    status: MessageStatus?,
    timestampColor: Color,
    accentColor: Color,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    isEdited: Boolean = false
) {
    // The row order is retry, "Edited", timestamp, then status.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Retry button for failed messages
        if (status == MessageStatus.FAILED && onRetry != null) {
            Text(
                text = "Tap to retry",
                color = MaterialTheme.colorScheme.error,
                style = ChatNarrativeTokens.metadataStyle,
                modifier = Modifier
                    .clickable(onClick = onRetry)
                    .padding(end = 8.dp)
            )
        }

        if (isEdited) {
            Text(
                text = "Edited",
                color = timestampColor,
                style = ChatNarrativeTokens.metadataStyle.copy(
                    fontStyle = FontStyle.Italic
                ),
                modifier = Modifier.padding(end = 4.dp)
            )
        }

        Text(
            text = timestamp,
            color = timestampColor,
            style = ChatNarrativeTokens.metadataStyle
        )
        // The status icon appears only on the sender's own messages, and a null status hides it
        // even there.
        if (isFromMe && status != null) {
            GlassMessageStatus(status, accentColor, timestampColor)
        }
    }
}
