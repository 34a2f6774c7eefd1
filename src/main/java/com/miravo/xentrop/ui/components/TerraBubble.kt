package com.miravo.xentrop.ui.components

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

private const val CompactTextBubbleMaxChars = 24

/** Optional tokens provided from higher up; null makes rememberGlassTokens compute its own. */
val LocalGlassTokens = staticCompositionLocalOf<GlassTokens?> { null }

/**
 * Glass tokens from LocalGlassTokens, or built once per theme and density,
 * with pixel sizes measured against the current density.
 */
@Composable
fun rememberGlassTokens(): GlassTokens {
    // Injected tokens are returned as they are, so nothing here is remembered or recomputed for
    // them.
    val injected = LocalGlassTokens.current
    if (injected != null) return injected

    val isDark = isXentropInDarkTheme()
    val density = LocalDensity.current
    // Keyed on density as well as theme, so the pixel radius and rim width are measured again when
    // density changes. At density 2.75 the 1 dp rim becomes 2.75 px.
    return remember(isDark, density) {
        with(Ton618Glass) {
            if (isDark) {
                // Infinite offsets stretch each gradient over the whole drawn area. Sent bubbles
                // run top-left to bottom-right, and received bubbles are mirrored, running
                // top-right to bottom-left.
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
                // Unlike the dark branch, which uses transparent shadows and a flat chat
                // background from one color given twice, light bubbles get shadow colors and a
                // three-stop background.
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
fun GlassTokens.gradient(isFromMe: Boolean) = if (isFromMe) sentGradient else receivedGradient
fun GlassTokens.rim(isFromMe: Boolean) = if (isFromMe) sentRim else receivedRim
fun GlassTokens.shadow(isFromMe: Boolean) = if (isFromMe) sentShadow else receivedShadow
/**
 * Light sent bubbles always use white text. Dark theme and received bubbles use the token colors.
 */
fun GlassTokens.messageTextPrimary(isFromMe: Boolean) =
    if (isDark || !isFromMe) textPrimary else Color.White

fun GlassTokens.messageTextSecondary(isFromMe: Boolean) =
    if (isDark || !isFromMe) textSecondary else Color.White.copy(alpha = 0.78f)

fun GlassTokens.messageTextMuted(isFromMe: Boolean) =
    if (isDark || !isFromMe) textMuted else Color.White.copy(alpha = 0.64f)

@Composable
private fun rememberChatBubbleAccessibilityEnabled(): Boolean {
    val context = LocalContext.current
    // A null AccessibilityManager counts as disabled. The value is read once per context, so a
    // later change in accessibility state is not seen here.
    return remember(context) {
        val accMgr = context.getSystemService(AccessibilityManager::class.java)
        accMgr?.isEnabled == true
    }
}

/**
 * Turns *bold*, _italic_ and ~strikethrough~ spans into styled text; markers do not nest.
 */
fun parseFormattedText(text: String): AnnotatedString {
    return buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            when {
                // A marker in the last position is never treated as an opening marker and falls
                // through as plain text.
                text[i] == '*' && i + 1 < text.length -> {
                    val end = text.indexOf('*', i + 1)
                    // This excludes both a missing closing marker (-1) and an empty span. "**"
                    // stays literal, while "a *b* c" gives "a ", bold "b" and " c".
                    if (end > i + 1) {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            // The inner text is appended raw, so "*_a_*" gives a bold "_a_" with
                            // no italic.
                            append(text.substring(i + 1, end))
                        }
                        // Parsing resumes after the closing marker, which is dropped from the
                        // output.
                        i = end + 1
                        continue
                    }
                }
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
            // Plain characters and unmatched markers are copied one at a time.
            append(text[i])
            i++
        }
    }
}

/**
 * This is true for any marker character, matched or not, so a true result does not mean
 * parseFormattedText will style anything.
 */
fun hasInlineFormattingMarkers(text: String): Boolean =
    text.any { char -> char == '*' || char == '_' || char == '~' }

/** Bubble padding and spacing */
private val BubblePadH = 10.dp
private val BubblePadV = 7.dp
private val MetaSpacing = 3.dp
private val BubbleGapSame = 1.dp
private val BubbleGapSwitch = 8.dp
private val CompactIncomingMetaMinWidth = 34.dp
private val CompactOutgoingMetaMinWidth = 54.dp
/**
 * Each reserve is 4 dp wider than its matching minimum width: 38 against 34 incoming, and 58
 * against 54 outgoing.
 */
private val CompactIncomingMetaReserve = 38.dp
private val CompactOutgoingMetaReserve = 58.dp
