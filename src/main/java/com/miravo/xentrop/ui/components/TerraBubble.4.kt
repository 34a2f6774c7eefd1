package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.screens.chat.MessageType

// Bubble layout constants and the TerraMessageBubble composable, which lays out one chat message bubble.
private val BubblePadH = 10.dp
private val BubblePadV = 7.dp
private val MetaSpacing = 3.dp
private val CompactIncomingMetaMinWidth = 34.dp
private val CompactOutgoingMetaMinWidth = 54.dp
private val CompactIncomingMetaReserve = 38.dp
/**
 * Each reserve is 4.dp wider than its matching min width, so the body's last line stops short of
 * the overlaid timestamp instead of touching it.
 */
private val CompactOutgoingMetaReserve = 58.dp

@Composable
fun TerraMessageBubble(
    content: String,
    timestamp: String,
    isFromMe: Boolean,
    modifier: Modifier = Modifier,
    status: MessageStatus? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true,
    onRetry: (() -> Unit)? = null,
    linkMeta: LinkMeta? = null,
    linkPreviewUrl: String? = null,
    replyToContent: String? = null,
    replyToSenderName: String? = null,
    replyToType: MessageType? = null,
    replyToMediaPath: String? = null,
    isEdited: Boolean = false,
    isListScrolling: Boolean = false
) {
    val tokens = rememberGlassTokens()
    val bubbleBrush = tokens.gradient(isFromMe)
    val joinToneOverlay = ChatNarrativeTokens.groupJoinOverlay(tokens.isDark, isFirstInGroup, isLastInGroup)
    val textColor = tokens.messageTextPrimary(isFromMe)
    val mutedColor = tokens.messageTextMuted(isFromMe)
    val accentColor = tokens.accent
    val bubbleShape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    val isPreview = linkPreviewUrl != null
    // A null result means there are no formatting markers, so parsing is skipped for plain
    // messages.
    val annotated = remember(content) {
        if (hasInlineFormattingMarkers(content)) parseFormattedText(content) else null
    }
    val codeStyle = ChatNarrativeTokens.messageBodyStyle(content)

    // The keys must list every argument passed to shouldUseCompactTextMetadata, or the layout
    // choice goes stale when one of them changes.
    val useCompactTextLayout = remember(content, isPreview, status, replyToContent, replyToSenderName, isEdited) {
        shouldUseCompactTextMetadata(content, isPreview, status, replyToContent, replyToSenderName, isEdited)
    }

    val accessibilityEnabled = rememberChatBubbleAccessibilityEnabled()
    // The label is built only while accessibility is on, and it caps the message text at 200
    // characters.
    val a11yLabel: String? = if (accessibilityEnabled) remember(isFromMe, content, isEdited, timestamp, status) {
        val who = if (isFromMe) "You" else "Contact"
        val text = content.take(200)
        val editedSuffix = if (isEdited) " (edited)" else ""
        buildString {
            append(who); append(": "); append(text); append(editedSuffix)
            append(", $timestamp")
            if (status != null) append(", ${messageStatusSemanticsLabel(status)}")
        }
    } else null

    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (accessibilityEnabled)
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = a11yLabel ?: ""
                    }
                else Modifier
            ),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fraction caps the bubble's width. wrapContentWidth then lets a short message shrink
        // to fit and sit on the sender's side.
        Box(
            modifier = Modifier
                .fillMaxWidth(ChatNarrativeTokens.bubbleMaxWidth)
                .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start)
                .clip(bubbleShape)
                .background(bubbleBrush)
                .background(joinToneOverlay)
                .padding(
                    horizontal = BubblePadH,
                    vertical = if (useCompactTextLayout) ChatNarrativeTokens.compactBubblePadV else BubblePadV
                )
        ) {
            if (useCompactTextLayout) {
                // Only outgoing messages with a status get the wider slot, since the status adds
                // to the metadata. Incoming messages and status-less outgoing ones share the
                // narrow slot.
                val metadataMinWidth = if (isFromMe && status != null) {
                    CompactOutgoingMetaMinWidth
                } else {
                    CompactIncomingMetaMinWidth
                }
                // The end padding on the body reserves room for the metadata drawn over its
                // bottom-end corner. It must stay at least as wide as metadataMinWidth, or the
                // text runs under the timestamp.
                val bodyReserve = if (isFromMe && status != null) {
                    CompactOutgoingMetaReserve
                } else {
                    CompactIncomingMetaReserve
                }

                // The compact branch draws no reply preview or link preview, and it passes neither
                // onRetry nor isEdited to the metadata row.
                Box {
                    MessageBodyText(
                        content,
                        annotated,
                        codeStyle,
                        textColor,
                        Modifier.padding(end = bodyReserve).alpha(1f)
                    )

                    MessageMetadataRow(
                        timestamp,
                        isFromMe,
                        status,
                        mutedColor,
                        accentColor,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .widthIn(min = metadataMinWidth)
                            .wrapContentWidth(Alignment.End)
                            .alpha(1f)
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The reply preview needs both the quoted content and the sender name. The
                    // type and media path may be null.
                    if (replyToContent != null && replyToSenderName != null) {
                        TerraReplyPreview(
                            replyToSenderName,
                            replyToContent,
                            replyToType,
                            replyToMediaPath,
                            Modifier.padding(bottom = 6.dp).alpha(1f)
                        )
                    }

                    MessageBodyText(
                        content,
                        annotated,
                        codeStyle,
                        textColor,
                        Modifier.alpha(1f)
                    )

                    if (isPreview) {
                        Box(modifier = Modifier.alpha(1f)) {
                            // The message content itself is passed as the card's url.
                            TerraLinkPreviewCard(
                                url = content,
                                linkMeta = linkMeta,
                                linkPreviewUrl = linkPreviewUrl
                            )
                        }
                    }

                    Spacer(Modifier.height(MetaSpacing))

                    MessageMetadataRow(
                        timestamp,
                        isFromMe,
                        status,
                        mutedColor,
                        accentColor,
                        Modifier.align(Alignment.End).alpha(1f),
                        onRetry,
                        isEdited
                    )
                }
            }
        }
    }
}
