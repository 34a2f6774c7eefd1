/*
 * Renders the chat screen's message bubbles and their small companions: text bubbles, delivery
 * ticks, system chips, date dividers, deleted and view-once placeholders, reply quotes and an
 * encryption label. Most of these read their colours from rememberGlassTokens, which takes tokens
 * from LocalGlassTokens or builds them once per theme and density. Text bubbles choose between a
 * compact layout and a stacked layout, and shouldUseCompactTextMetadata makes that choice. In the
 * compact layout the timestamp sits over the bottom end of a short single-line message; in the
 * stacked layout the metadata goes under the body. Inline *bold*, _italic_ and ~strikethrough~
 * markup is parsed into an AnnotatedString only when a marker character is present. While Android
 * accessibility is enabled, each text bubble row carries one spoken description built from sender,
 * text, time and status.
 */
package com.miravo.xentrop.ui.components

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.miravo.xentrop.ui.components.Ton618Glass.Dark
import com.miravo.xentrop.ui.components.Ton618Glass.Light
import com.miravo.xentrop.ui.screens.chat.MessageType
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.io.File

/**
 * Longest message, in characters, that may use the compact layout. A 24-character line qualifies;
 * a 25-character one falls back to the stacked layout.
 */
private const val CompactTextBubbleMaxChars = 24

/** Optional tokens provided from higher up; null makes rememberGlassTokens compute its own. */
val LocalGlassTokens = staticCompositionLocalOf<GlassTokens?> { null }

/**
 * Glass tokens from LocalGlassTokens, or built once per theme and density,
 * with pixel sizes measured against the current density.
 */
@Composable
fun rememberGlassTokens(): GlassTokens {
    // An injected token set wins outright and skips both the theme lookup and the remember below.
    // Callers that provide LocalGlassTokens therefore control every colour and pixel size.
    val injected = LocalGlassTokens.current
    if (injected != null) return injected

    val isDark = isXentropInDarkTheme()
    val density = LocalDensity.current
    // Keyed on theme and density. Switching dark mode or changing screen density rebuilds the
    // tokens; otherwise the same instance, with its brushes, is reused across recompositions.
    return remember(isDark, density) {
        // Inside with(Ton618Glass), unqualified members of that object are in scope alongside the
        // Dark and Light palettes imported above.
        with(Ton618Glass) {
            if (isDark) {
                // Compose replaces infinite gradient offsets with the drawn size, so the sent
                // gradient runs from the top-left to the bottom-right corner. The received
                // gradient starts top-right and ends bottom-left, mirroring it, and both put their
                // middle stop 46% of the way along. In this dark branch the shadows are
                // transparent, and the chat background is a vertical gradient of one colour twice,
                // which paints as a flat fill.
                GlassTokens(
                    isDark = true,
                    sentGradient = Brush.linearGradient(
                        0f to Dark.sentGradientStart,
                        0.46f to Dark.sentGradientMid,
                        1f to Dark.sentGradientEnd,
                        start = Offset.Zero,
                        end = Offset.Infinite
                    ),
                    receivedGradient = Brush.linearGradient(
                        0f to Dark.receivedGradientStart,
                        0.46f to Dark.receivedGradientMid,
                        1f to Dark.receivedGradientEnd,
                        start = Offset(Float.POSITIVE_INFINITY, 0f),
                        end = Offset(0f, Float.POSITIVE_INFINITY)
                    ),
                    sentRim = Dark.sentRim,
                    receivedRim = Dark.receivedRim,
                    sentShadow = Color.Transparent,
                    receivedShadow = Color.Transparent,
                    textPrimary = Dark.textPrimary,
                    textSecondary = Dark.textSecondary,
                    textMuted = Dark.textMuted,
                    accent = Dark.accent,
                    systemBubble = Dark.systemBubble,
                    inputBarGradient = Brush.linearGradient(
                        colors = listOf(Dark.inputGradientStart, Dark.inputGradientEnd),
                        start = Offset.Zero,
                        end = Offset.Infinite
                    ),
                    inputBarRim = Dark.inputRim,
                    inputBarBg = Dark.inputBarBg,
                    chatBackground = Brush.verticalGradient(
                        colors = listOf(Dark.inputBarBg, Dark.inputBarBg)
                    ),
                    pBubbleRadius = with(density) { bubbleRadius.toPx() },
                    pRimWidth = with(density) { 1.dp.toPx() }
                )
            } else {
                // The light palette has the same structure but carries real sent and received
                // shadow colours and a three-stop chat background running from top through an
                // anchor colour to bottom. In both branches pRimWidth is 1.dp converted to pixels,
                // so 3 px at density 3, and pBubbleRadius is bubbleRadius converted the same way.
                GlassTokens(
                    isDark = false,
                    sentGradient = Brush.linearGradient(
                        0f to Light.sentGradientStart,
                        0.46f to Light.sentGradientMid,
                        1f to Light.sentGradientEnd,
                        start = Offset.Zero,
                        end = Offset.Infinite
                    ),
                    receivedGradient = Brush.linearGradient(
                        0f to Light.receivedGradientStart,
                        0.46f to Light.receivedGradientMid,
                        1f to Light.receivedGradientEnd,
                        start = Offset(Float.POSITIVE_INFINITY, 0f),
                        end = Offset(0f, Float.POSITIVE_INFINITY)
                    ),
                    sentRim = Light.sentRim,
                    receivedRim = Light.receivedRim,
                    sentShadow = Light.sentShadow,
                    receivedShadow = Light.receivedShadow,
                    textPrimary = Light.textPrimary,
                    textSecondary = Light.textSecondary,
                    textMuted = Light.textMuted,
                    accent = Light.accent,
                    systemBubble = Light.systemBubble,
                    inputBarGradient = Brush.linearGradient(
                        colors = listOf(Light.inputGradientStart, Light.inputGradientEnd),
                        start = Offset.Zero,
                        end = Offset.Infinite
                    ),
                    inputBarRim = Light.inputRim,
                    inputBarBg = Light.inputBarBg,
                    chatBackground = Brush.verticalGradient(
                        colors = listOf(
                            Light.chatBgTop,
                            Light.chatBgBottomAnchor,
                            Light.chatBgBottom
                        )
                    ),
                    pBubbleRadius = with(density) { bubbleRadius.toPx() },
                    pRimWidth = with(density) { 1.dp.toPx() }
                )
            }
        }
    }
}

/** Extension helpers picking the sent or received variant */
fun gradient(tokens: GlassTokens, isFromMe: Boolean) = if (isFromMe) tokens.sentGradient else tokens.receivedGradient
/**
 * Rim, shadow and the text colour helpers below pick the sent or received variant, just as
 * gradient does for the bubble brush.
 */
fun GlassTokens.rim(isFromMe: Boolean) = if (isFromMe) sentRim else receivedRim
fun GlassTokens.shadow(isFromMe: Boolean) = if (isFromMe) sentShadow else receivedShadow
/**
 * Own messages in the light theme sit on the sent gradient and take pure white text. In the dark
 * theme, or for incoming messages, the token colour is used.
 */
fun messageTextPrimary(tokens: GlassTokens, isFromMe: Boolean) =
    if (tokens.isDark || !isFromMe) tokens.textPrimary else Color.White

/**
 * Same rule as messageTextPrimary, with own light-theme text at 78% white alpha.
 */
fun messageTextSecondary(tokens: GlassTokens, isFromMe: Boolean) =
    if (tokens.isDark || !isFromMe) tokens.textSecondary else Color.White.copy(alpha = 0.78f)

/**
 * Same rule again, at 64% white alpha; the bubbles use this for timestamps and status ticks.
 */
fun messageTextMuted(tokens: GlassTokens, isFromMe: Boolean) =
    if (tokens.isDark || !isFromMe) tokens.textMuted else Color.White.copy(alpha = 0.64f)

@Composable
private fun rememberChatBubbleAccessibilityEnabled(): Boolean {
    // Asks AccessibilityManager once per context and caches the answer with remember, so it
    // reflects the state seen when this context first composed it. A missing service reads as
    // false.
    val context = LocalContext.current
    return remember(context) {
        val accMgr = context.getSystemService(AccessibilityManager::class.java)
        accMgr?.isEnabled == true
    }
}

/**
 * Turns *bold*, _italic_ and ~strikethrough~ spans into styled text; markers do not nest.
 */
fun parseFormattedText(text: String): AnnotatedString {
    // Scans left to right. At a marker it looks for the next identical marker, and if at least one
    // character lies between them it appends that stretch styled and jumps past the closing
    // marker. For example "*hi* there" yields bold "hi" followed by plain " there".
    return buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            when {
                // The i + 1 bound skips the search for a marker in the last position, which then
                // falls through and is appended as plain text.
                text[i] == '*' && i + 1 < text.length -> {
                    val end = text.indexOf('*', i + 1)
                    // end > i + 1 rejects both a missing closer (indexOf gives -1) and an empty
                    // pair such as "**", which then prints literally one character at a time.
                    // Markers inside a span are copied raw, so "*a_b_*" becomes bold "a_b_" with
                    // no italic.
                    if (end > i + 1) {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(text.substring(i + 1, end))
                        }
                        i = end + 1
                        continue
                    }
                }
                // Italic uses the same closing rule, so "_x" with no closer stays literal.
                text[i] == '_' && i + 1 < text.length -> {
                    val end = text.indexOf('_', i + 1)
                    if (end > i + 1) {
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                            append(text.substring(i + 1, end))
                        }
                        i = end + 1
                        continue
                    }
                }
                // Strikethrough follows the same rule; "2~3~4" strikes only the 3.
                text[i] == '~' && i + 1 < text.length -> {
                    val end = text.indexOf('~', i + 1)
                    if (end > i + 1) {
                        withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                            append(text.substring(i + 1, end))
                        }
                        i = end + 1
                        continue
                    }
                }
            }
            // Reached for ordinary characters and for any marker whose branch did not consume a
            // span.
            append(text[i])
            i++
        }
    }
}

/**
 * Quick pre-check so bubbles build an AnnotatedString only when a marker is present. An unpaired
 * marker still returns true, and parsing then leaves it literal.
 */
fun hasInlineFormattingMarkers(text: String): Boolean =
    text.any { char -> char == '*' || char == '_' || char == '~' }

/** Bubble padding and spacing */
private val MetaSpacing = 3.dp
private val BubbleGapSame = 1.dp
private val BubbleGapSwitch = 8.dp
/**
 * Minimum width of the overlaid metadata row in the compact layout. The outgoing value is used
 * only for own messages with a status, because that row also holds the tick.
 */
private val CompactIncomingMetaMinWidth = 34.dp
private val CompactOutgoingMetaMinWidth = 54.dp
/**
 * Space kept free at the end of the compact body text so it stays clear of the metadata. Each
 * reserve is 4dp more than the matching minimum width (38 vs 34, 58 vs 54).
 */
private val CompactIncomingMetaReserve = 38.dp
private val CompactOutgoingMetaReserve = 58.dp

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
    // Plain strings use the String overload of Text, while a parsed AnnotatedString carries its
    // own spans. Every other parameter is forwarded unchanged in both branches.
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

/**
 * Compact layout needs non-blank, single-line text of at most 24 characters, with no link preview,
 * no quoted reply, no edit marker and no failed status. "See you soon" (12 characters) qualifies,
 * but the same text with a line break does not, and neither does any failed message. The retry
 * link and Edited label therefore only ever appear in the stacked layout.
 */
private fun shouldUseCompactTextMetadata(
    content: String,
    hasUrl: Boolean,
    status: MessageStatus?,
    replyToContent: String?,
    replyToSenderName: String?,
    isEdited: Boolean,
): Boolean {
    return content.isNotBlank() &&
        content.length <= CompactTextBubbleMaxChars &&
        !content.contains('\n') &&
        !content.contains('\r') &&
        !hasUrl &&
        replyToContent == null &&
        replyToSenderName == null &&
        !isEdited &&
        status != MessageStatus.FAILED
}

/**
 * Lower-case status wording appended to a bubble's spoken description. The when is an exhaustive
 * expression over the five statuses, so every status must have a label here.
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
    // Items run left to right as retry link, edited label, timestamp and status tick, spaced 4dp
    // apart. Only the timestamp is always present.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Retry button for failed messages
        if (status == MessageStatus.FAILED && onRetry != null) {
            // Shown only when the message failed and a retry callback was passed; tapping the text
            // calls onRetry.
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
        // Ticks are drawn only for own messages that carry a status; incoming messages show just
        // the time.
        if (isFromMe && status != null) {
            GlassMessageStatus(status, accentColor, timestampColor)
        }
    }
}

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
    // Plain-text variant with no markup parsing, reply quote, link preview, retry link or edit
    // label. The bubble shape comes from BubbleShapeCache and the overlay from groupJoinOverlay,
    // both keyed on side and group position.
    val tokens = rememberGlassTokens()
    val bg = gradient(tokens, isFromMe)
    val groupJoin = ChatNarrativeTokens.groupJoinOverlay(tokens.isDark, isFirstInGroup, isLastInGroup)
    val textPrimary = messageTextPrimary(tokens, isFromMe)
    val textMuted = messageTextMuted(tokens, isFromMe)
    val accent = tokens.accent
    val shape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    val style = ChatNarrativeTokens.messageBodyStyle(content)

    // Only content and status can change the compact decision here, since the URL, reply and edit
    // inputs are fixed to their empty values.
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
            // Built only while accessibility is on, and keyed on everything it contains. An own
            // message reads, for example, "You: See you soon, 12:05, read receipt", with the text
            // cut to its first 200 characters.
            remember(content, isFromMe, timestamp, status) {
                buildString {
                    append(if (isFromMe) "You" else "Contact")
                    append(": ")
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
                    // The description covers the whole row. When accessibility is on, the string
                    // built above is always non-null.
                    Modifier.semantics { contentDescription = a11yDescription ?: "" }
                } else {
                    Modifier
                }
            ),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Modifier order matters here. fillMaxWidth caps the bubble at the bubbleMaxWidth fraction
        // of the row, and wrapContentWidth lets short content shrink toward the sender's side.
        // clip applies the shape before both backgrounds, the group-join overlay paints over the
        // gradient, and padding comes last so the fill covers it.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(ChatNarrativeTokens.bubbleMaxWidth)
                    .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start)
                    .clip(shape)
                    .background(bg)
                    .background(groupJoin)
                    .padding(
                        horizontal = bubblePadH,
                        vertical = if (compactMeta) ChatNarrativeTokens.compactBubblePadV else bubblePadV
                    ),
            contentAlignment = Alignment.TopStart
        ) {
            if (compactMeta) {
                // Body text with the timestamp and status overlaid at the bottom end.
                val compactMetaMinWidth =
                    if (isFromMe && status != null) CompactOutgoingMetaMinWidth else CompactIncomingMetaMinWidth
                // Outgoing messages with a status need room for the tick, so they take the wider
                // reserve and minimum width; everything else uses the incoming pair.
                val compactMetaReserve =
                    if (isFromMe && status != null) CompactOutgoingMetaReserve else CompactIncomingMetaReserve
                // Overlapping Box: the text sets the height, and the metadata row is pinned to the
                // bottom end inside the space the end padding keeps clear.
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
                        timestampColor = textMuted,
                        accentColor = accent,
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .widthIn(min = compactMetaMinWidth)
                                .wrapContentWidth(Alignment.End)
                    )
                }
            } else {
                // Stacked layout: body, a 3dp spacer, then metadata aligned to the bubble's end.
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
                        timestampColor = textMuted,
                        accentColor = accent,
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
        }
    }
}

// TerraMessageBubble lays out one chat message bubble.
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
    // Full text bubble with markup, link preview, quoted reply, edit label and retry. It builds
    // its brush, overlay, colours and shape the same way as the simple variant.
    val tokens = rememberGlassTokens()
    val bubbleBrush = gradient(tokens, isFromMe)
    val joinToneOverlay = ChatNarrativeTokens.groupJoinOverlay(tokens.isDark, isFirstInGroup, isLastInGroup)
    val textColor = messageTextPrimary(tokens, isFromMe)
    val mutedColor = messageTextMuted(tokens, isFromMe)
    val accentColor = tokens.accent
    val bubbleShape = BubbleShapeCache.get(isFromMe, isFirstInGroup, isLastInGroup)
    // A link preview URL marks the bubble as a preview. That flag is passed as hasUrl and rules
    // out the compact layout.
    val isPreview = linkPreviewUrl != null
    // Parsing runs only when a marker is present and repeats only when content changes. A null
    // result sends MessageBodyText down its plain-string path.
    val annotated = remember(content) {
        if (hasInlineFormattingMarkers(content)) parseFormattedText(content) else null
    }
    val codeStyle = ChatNarrativeTokens.messageBodyStyle(content)

    // Keyed on every input the decision reads, so a message that gets edited, fails or gains a
    // preview switches layout on the next recomposition.
    val useCompactTextLayout = remember(content, isPreview, status, replyToContent, replyToSenderName, isEdited) {
        shouldUseCompactTextMetadata(content, isPreview, status, replyToContent, replyToSenderName, isEdited)
    }

    val accessibilityEnabled = rememberChatBubbleAccessibilityEnabled()
    // Same description as the simple bubble, with " (edited)" after the text, as in "Contact:
    // hello (edited), 12:05". A status label is appended whenever a status is passed, even for
    // incoming messages.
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
                        // With mergeDescendants false, children such as the status icon keep their
                        // own semantics nodes instead of being folded into this description.
                        contentDescription = a11yLabel ?: ""
                    }
                else Modifier
            ),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Same modifier chain as the simple bubble, with vertical padding switched by the compact
        // decision.
        Box(
            modifier = Modifier
                .fillMaxWidth(ChatNarrativeTokens.bubbleMaxWidth)
                .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start)
                .clip(bubbleShape)
                .background(bubbleBrush)
                .background(joinToneOverlay)
                .padding(
                    horizontal = bubblePadH,
                    vertical = if (useCompactTextLayout) ChatNarrativeTokens.compactBubblePadV else bubblePadV
                )
        ) {
            // The compact branch needs no onRetry or isEdited, because the decision already
            // excludes failed and edited messages.
            if (useCompactTextLayout) {
                val metadataMinWidth = if (isFromMe && status != null) {
                    CompactOutgoingMetaMinWidth
                } else {
                    CompactIncomingMetaMinWidth
                }
                val bodyReserve = if (isFromMe && status != null) {
                    CompactOutgoingMetaReserve
                } else {
                    CompactIncomingMetaReserve
                }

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
                    // A quote is drawn only when both its text and its sender are known; if either
                    // is missing, the quote is hidden.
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
                            // The card receives the message content as its URL, with linkMeta and
                            // linkPreviewUrl passed separately.
                            TerraLinkPreviewCard(
                                url = content,
                                linkMeta = linkMeta,
                                linkPreviewUrl = linkPreviewUrl
                            )
                        }
                    }

                    Spacer(Modifier.height(MetaSpacing))

                    // Only this stacked row receives onRetry and isEdited, so the retry link and
                    // Edited label can appear only here.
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

/**
 * Delivery status tick of a chat bubble. Read messages take the accent colour,
 * failed ones the theme's error colour, all others the muted colour.
 */
@Composable
fun GlassMessageStatus(
    status: MessageStatus,
    accentColor: Color,
    mutedColor: Color = Ton618Glass.textMuted(),
) {
    // The colour animates over 220 ms when the status changes, so a delivered tick fades into the
    // accent colour once it becomes read.
    val color by animateColorAsState(
        targetValue = when (status) {
            MessageStatus.READ -> accentColor
            MessageStatus.FAILED -> MaterialTheme.colorScheme.error
            else -> mutedColor
        },
        animationSpec = tween(220),
        label = "statusTickColor",
    )
    // DELIVERED and READ share the double-check icon and differ only in colour. Each icon is 12dp
    // and has its own content description.
    when (status) {
        MessageStatus.SENDING -> Icon(Icons.Outlined.Schedule, "Queued for relay", Modifier.size(12.dp), color)
        MessageStatus.SENT -> Icon(Icons.Outlined.Check, "On relay", Modifier.size(12.dp), color)
        MessageStatus.DELIVERED -> Icon(Icons.Outlined.DoneAll, "Delivered receipt", Modifier.size(12.dp), color)
        MessageStatus.READ -> Icon(Icons.Outlined.DoneAll, "Read receipt", Modifier.size(12.dp), color)
        MessageStatus.FAILED -> Icon(Icons.Outlined.ErrorOutline, "Failed", Modifier.size(12.dp), color)
    }
}

@Composable
fun TerraSystemMessage(text: String, modifier: Modifier = Modifier) {
    val tokens = rememberGlassTokens()
    // Full-width row with 8dp above and below, holding a centred chip with 8dp rounded corners,
    // the systemBubble fill and text in the secondary token colour.
    Box(modifier = modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(tokens.systemBubble)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                color = tokens.textSecondary,
                letterSpacing = Ton618Typography.trackingLabel,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows an upper-cased date label between two horizontal rules.
 */
@Composable
fun TerraDateDivider(
    date: String,
    modifier: Modifier = Modifier
) {
    val tokens = rememberGlassTokens()

    // The two dividers take equal weight, so the label stays centred and the rules split the
    // remaining width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                vertical = 16.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = tokens.textMuted
        )

        // String.uppercase() is locale-invariant, so the label is upper-cased the same way on
        // every device.
        Text(
            text = date.uppercase(),
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.labelSmall,
            color = tokens.textSecondary,
            letterSpacing = Ton618Typography.trackingLabel
        )

        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = tokens.textMuted
        )
    }
}

/**
 * Deleted message bubble ("This message was deleted")
 * Shows a block icon next to italic text
 */
@Composable
fun TerraDeletedMessageBubble(
    isFromMe: Boolean,
    modifier: Modifier = Modifier
) {
    // Theme-aware glass tokens
    val tokens = rememberGlassTokens()
    // The shape depends only on the side, not on the group position used by the text bubbles.
    val bubbleShape = Ton618Glass.bubbleShape(isFromMe)
    
    // Extract colors from tokens
    val glassSurface = tokens.systemBubble
    
    // Border color
    val borderColor = if (tokens.isDark) {
        // The dark theme derives both border and glyph colour from the muted token, with the
        // border at 18% alpha. The light theme uses a fixed translucent border, and its icon and
        // text take the secondary colour at 82% alpha.
        tokens.textMuted.copy(alpha = 0.18f)
    } else {
        Color(0x223A4654) // Static translucent dark color for light theme
    }
    // Icon and text color
    val iconTextColor = if (tokens.isDark) {
        tokens.textMuted
    } else {
        tokens.textSecondary.copy(alpha = 0.82f)
    }
    
    // The bubble is capped at 85% of the row width and pushed to the sender's side. The 0.6dp
    // border follows the same shape as the clip.
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Deleted message bubble content
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f) // Max 85% of the row width
                .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start, unbounded = false)
                .clip(bubbleShape)
                .background(glassSurface)
                // Border: visible in any theme
                .border(
                    width = 0.6.dp,
                    color = borderColor,
                    shape = bubbleShape
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Decorative icon with a null content description; the text beside it carries the
                // meaning.
                Icon(
                    imageVector = Icons.Default.Block,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = iconTextColor
                )
                Text(
                    text = "This message was deleted",
                    style = MaterialTheme.typography.bodyMedium,
                    color = iconTextColor,
                    fontStyle = FontStyle.Italic,
                    letterSpacing = Ton618Typography.trackingBody
                )
            }
        }
    }
}

@Composable
fun TerraViewOnceMessage(
    isFromMe: Boolean,
    isViewed: Boolean,
    timestamp: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isListScrolling: Boolean = false
) {
    // The whole bubble is clickable, and the icon and label switch on isViewed. Before viewing it
    // shows an open eye in the accent colour; after viewing, a crossed-out eye in the muted
    // colour. Unlike the text bubbles, text colours come straight from the tokens for either side.
    val tokens = rememberGlassTokens()
    val brush = gradient(tokens, isFromMe)
    val shape = Ton618Glass.bubbleShape(isFromMe)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // clickable comes after clip and background, so the ripple stays inside the bubble shape.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .wrapContentWidth(if (isFromMe) Alignment.End else Alignment.Start)
                .clip(shape)
                .background(brush)
                .clickable(onClick = onClick)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.Icon(
                    imageVector = if (isViewed)
                        Icons.Default.VisibilityOff
                    else
                        Icons.Default.Visibility,
                    contentDescription = null,
                    tint = if (isViewed) tokens.textMuted else tokens.accent,
                    modifier = Modifier
                        .size(24.dp)
                        .alpha(1f)
                )
                Column {
                    Text(
                        text = if (isViewed) "Photo viewed" else "View once photo",
                        color = tokens.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = Ton618Typography.trackingBody,
                        modifier = Modifier.alpha(1f)
                    )
                    Text(
                        text = timestamp,
                        color = tokens.textMuted,
                        style = MaterialTheme.typography.labelSmall,
                        letterSpacing = Ton618Typography.trackingLabel,
                        modifier = Modifier.alpha(1f)
                    )
                }
            }
        }
    }
}

/* ── Tonepair Ambient Sphere ───────────────────────────────────── */

@Composable
fun TonepairAmbientSphere(
    cipherStrength: String = "Quantum Shield",
    modifier: Modifier = Modifier
) {
    val tokens = rememberGlassTokens()

    // A 6dp accent dot followed by the label in the monospace family at 10sp, both in the accent
    // colour and padded 8dp inside the caller's modifier.
    Box(
        modifier = modifier.padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(tokens.accent)
            )

            Text(
                text = cipherStrength,
                color = tokens.accent,
                fontFamily = Ton618Typography.MonoFontFamily,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp,
                    letterSpacing = Ton618Typography.trackingWide
                )
            )
        }
    }
}

// Reply preview bubble: accent bar, quoted sender and text, and an optional
// thumbnail when the quoted message is a locally available image or video.
@Composable
fun TerraReplyPreview(
    senderName: String,
    content: String,
    replyToType: MessageType? = null,
    replyToMediaPath: String? = null,
    modifier: Modifier = Modifier,
) {
    val colors = rememberGlassTokens()
    // The quote background is a faint wash over the hosting bubble: 7% white in the dark theme, 6%
    // black in the light one.
    val bgColor = if (colors.isDark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.06f)
    // The path is kept only for image or video quotes whose media passes
    // canShowQuotedMediaThumbnail. Because of remember, the file check runs once per type and path
    // pair.
    val thumbPath = remember(replyToType, replyToMediaPath) {
        replyToMediaPath
            ?.takeIf {
                (replyToType == MessageType.IMAGE || replyToType == MessageType.VIDEO) &&
                    canShowQuotedMediaThumbnail(it)
            }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3dp by 32dp accent bar marks the block as a quote.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(32.dp)
                .background(colors.accent, RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column all the width left after the bar and thumbnail. Both
        // lines are single-line and end in an ellipsis when too long.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = senderName,
                style = MaterialTheme.typography.labelSmall,
                color = colors.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = Ton618Typography.trackingLabel,
            )
            Text(
                text = content,
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                letterSpacing = Ton618Typography.trackingBody,
            )
        }
        // The thumbnail and its spacer are left out entirely when no path qualified.
        if (thumbPath != null) {
            Spacer(Modifier.width(8.dp))
            QuotedMediaThumbnail(
                thumbPath,
                replyToType == MessageType.VIDEO,
                colors.isDark,
            )
        }
    }
}

// Remote, failed or unavailable media has no local file to show; content URIs are
// assumed readable, plain or file:// paths must exist on disk.
private fun canShowQuotedMediaThumbnail(path: String): Boolean = when {
    path.startsWith("content://") -> true
    path.startsWith("relay:") -> false
    path.startsWith("s3:") -> false
    path.startsWith("failed:") -> false
    path.startsWith("unavailable:") -> false
    else -> File(path.removePrefix("file://")).exists()
}

/**
 * Horizontal padding for both text bubbles. The vertical value applies only to the stacked layout;
 * compact bubbles take theirs from ChatNarrativeTokens.
 */
val bubblePadH = 10.dp
val bubblePadV = 7.dp
val metaSpacing = 3.dp

/**
 * Gap between consecutive bubbles from the same sender.
 */
val bubbleGapSame = 1.dp

/**
 * Gap between bubbles from different senders.
 */
val bubbleGapSwitch = 8.dp

@Composable
private fun QuotedMediaThumbnail(
    mediaPath: String,
    isVideo: Boolean,
    isDark: Boolean,
) {
    // The 34dp rounded tile and the placeholder shown while loading are both faint translucent
    // washes, white in the dark theme and black in the light one.
    val thumbBg = if (isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f)
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(thumbBg),
        contentAlignment = Alignment.Center,
    ) {
        // Coil loads the path string as its model and crops the image to fill the square tile.
        AsyncImage(
            model = mediaPath,
            contentDescription = if (isVideo) "Video thumbnail" else "Photo thumbnail",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            placeholder = ColorPainter(
                if (isDark) Color.White.copy(alpha = 0.08f)
                else Color.Black.copy(alpha = 0.05f)
            ),
        )
        // Videos get a 17dp translucent black circle with a white play glyph centred over the
        // image.
        if (isVideo) {
            Surface(
                modifier = Modifier.size(17.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.42f),
            ) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Video",
                    tint = Color.White,
                    modifier = Modifier.padding(2.5.dp),
                )
            }
        }
    }
}

@Composable
fun TerraEditedIndicator(modifier: Modifier = Modifier) {
    // Standalone edited label in the muted label style. The text bubbles use their own "Edited"
    // text inside the metadata row instead.
    val g = rememberGlassTokens()
    Text(
        text = "(edited)",
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = g.textMuted,
        letterSpacing = Ton618Typography.trackingLabel,
    )
}
