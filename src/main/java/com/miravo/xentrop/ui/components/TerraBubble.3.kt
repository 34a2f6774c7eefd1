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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private val BubblePadH = 10.dp
private val BubblePadV = 7.dp
private val MetaSpacing = 3.dp

// Compact metadata: width reserved for the timestamp and, on outgoing messages with a status,
// the status icon.
private val CompactIncomingMetaMinWidth = 34.dp
private val CompactOutgoingMetaMinWidth = 54.dp
/**
 * Each reserve is 4dp wider than its matching minimum width, so the body text stops 4dp short of
 * the overlaid metadata. Incoming: 38 − 34 = 4.
 */
private val CompactIncomingMetaReserve = 38.dp
private val CompactOutgoingMetaReserve = 58.dp

@Composable
fun TerraSimpleTextMessageBubble(
    content: String,
    timestamp: String,
    isFromMe: Boolean,
    modifier: Modifier = Modifier,
    status: MessageStatus? = null,
    isFirstInGroup: Boolean = true,
    isLastInGroup: Boolean = true
) {
    val tokens = rememberGlassTokens()
    val bg = gradient(tokens, isFromMe)
    val groupJoin = ChatNarrativeTokens.groupJoinOverlay(tokens.isDark, isFirstInGroup, isLastInGroup)
    val textPrimary = messageTextPrimary(tokens, isFromMe)
    val textMuted = messageTextMuted(tokens, isFromMe)
    val accent = tokens.accent
    val shape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    val style = ChatNarrativeTokens.messageBodyStyle(content)

    // The keys cover every input that can change here, because the other arguments are fixed for
    // plain text bubbles.
    val compactMeta = remember(content, status) {
        shouldUseCompactTextMetadata(
            content = content,
            hasUrl = false,
            status = status,
            replyToContent = null,
            replyToSenderName = null,
            isEdited = false
        )
    }

    val a11yEnabled = rememberChatBubbleAccessibilityEnabled()
    val a11yDescription =
        if (!a11yEnabled) {
            null
        } else {
            remember(content, isFromMe, timestamp, status) {
                buildString {
                    append(if (isFromMe) "You" else "Contact")
                    append(": ")
                    // Only the first 200 characters are read out, so long messages give a short
                    // announcement.
                    append(content.take(200))
                    append(", ")
                    append(timestamp)
                    status?.let { append(", ").append(messageStatusSemanticsLabel(it)) }
                }
            }
        }

    Row(
        modifier =
            modifier.fillMaxWidth().then(
                if (a11yEnabled) {
                    // When this branch runs, a11yDescription is already built and not null. The
                    // fallback only satisfies the type.
                    Modifier.semantics { contentDescription = a11yDescription ?: "" }
                } else {
                    Modifier
                }
            ),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(ChatNarrativeTokens.bubbleMaxWidth)
                    .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start)
                    .clip(shape)
                    .background(bg)
                    .background(groupJoin)
                    .padding(
                        horizontal = BubblePadH,
                        vertical = if (compactMeta) ChatNarrativeTokens.compactBubblePadV else BubblePadV
                    ),
            contentAlignment = Alignment.TopStart
        ) {
            if (compactMeta) {
                // Body text with the timestamp and status overlaid at the bottom end.
                val compactMetaMinWidth =
                    if (isFromMe && status != null) CompactOutgoingMetaMinWidth else CompactIncomingMetaMinWidth
                // Only outgoing messages with a status get the wider space for the status icon.
                // Outgoing messages without a status use the incoming sizes.
                val compactMetaReserve =
                    if (isFromMe && status != null) CompactOutgoingMetaReserve else CompactIncomingMetaReserve
                Box(contentAlignment = Alignment.TopStart) {
                    Text(
                        text = content,
                        color = textPrimary,
                        style = style,
                        modifier = Modifier.padding(end = compactMetaReserve)
                    )
                    MessageMetadataRow(
                        timestamp = timestamp,
                        isFromMe = isFromMe,
                        status = status,
                        textColor = textMuted,
                        accentColor = accent,
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .widthIn(min = compactMetaMinWidth)
                                .wrapContentWidth(Alignment.End)
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = content,
                        color = textPrimary,
                        style = style
                    )
                    Spacer(Modifier.height(MetaSpacing))
                    MessageMetadataRow(
                        timestamp = timestamp,
                        isFromMe = isFromMe,
                        status = status,
                        textColor = textMuted,
                        accentColor = accent,
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
        }
    }
}
