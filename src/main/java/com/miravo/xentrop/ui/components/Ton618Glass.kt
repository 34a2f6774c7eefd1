/*
 * Supplies the chat screen's colors, brushes and bubble shapes, picking between two fixed palettes
 * by whether isXentropInDarkTheme() reports dark mode. Palette values live in the nested Dark and
 * Light objects. The composable functions read the theme each time they are called and return the
 * matching entry, so they can only be called from composition. The shape functions need no theme:
 * they combine the shared radii, and groupedBubbleShape falls back to bubbleShape for a message
 * that stands alone.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Single theme-aware shader/palette object for Xentrop's glass chat screen.
 *
 * - Light mode: diagonal bubble gradients plus a shadow color per bubble side.
 * - Dark mode: diagonal bubble gradients, no shadow (transparent shadow color).
 */
object Ton618Glass {
    val bubbleRadius: Dp = 18.dp        // rounded corners on default sides
    val bubbleCornerRadius: Dp = 8.dp   // sharper tail corner
    val inputFieldRadius: Dp = 15.dp

    object Dark {
        val sentGradientStart   = Color(0xFF273D5F)
        val sentGradientMid     = Color(0xFF1D3353)
        val sentGradientEnd     = Color(0xFF102640)
        val sentRim             = Color(0x2880B0D8)
        val receivedGradientStart   = Color(0xFF272D35)
        val receivedGradientMid     = Color(0xFF202936)
        val receivedGradientEnd     = Color(0xFF172231)
        val receivedRim             = Color(0x22FFFFFF)
        val sentHighlight       = Color(0x0CA0C4FF)
        val receivedHighlight   = Color(0x0CFFFFFF)
        val inputBarBg          = Color(0xFF000000)
        val inputGradientStart  = Color(0xFF07090C)
        val inputGradientEnd    = Color(0xFF11161D)
        val inputRim            = Color.Transparent
        val textPrimary         = Color(0xFFFFFFFF)
        val textSecondary       = Color(0x99FFFFFF)
        val textMuted           = Color(0x4DFFFFFF)
        val accent              = Color(0xFFA0C4FF)
        val systemBubble        = Color(0x15FFFFFF)
    }

    /**
     * Light adds shadow colors, shadow elevations and three chat background stops that Dark lacks;
     * in dark mode bubbleShadowColor returns Color.Transparent in place of a shadow color.
     */
    object Light {
        val sentGradientStart   = Color(0xFF496B9C)
        val sentGradientMid     = Color(0xFF2D4C74)
        val sentGradientEnd     = Color(0xFF17324F)
        val sentRim             = Color(0x4A6E90C4)
        val sentShadow          = Color(0x30364F72)
        val receivedGradientStart = Color(0xFFF2F5F8)
        val receivedGradientMid = Color(0xFFE7ECF1)
        val receivedGradientEnd = Color(0xFFDDE4EA)
        val receivedRim         = Color(0x34A7AFBA)
        val receivedShadow      = Color(0x203A4654)
        val inputBarBg          = Color(0xFFD7DEE7)
        val inputGradientStart  = Color(0xFFF0F4F8)
        val inputGradientEnd    = Color(0xFFE2E9F0)
        val inputRim            = Color.Transparent
        val chatBgTop           = Color(0xFFE0EBF4)
        val chatBgBottomAnchor  = Color(0xFFC8D3DB)
        val chatBgBottom        = Color(0xFFB8C5D0)
        val bubbleShadowElevationSent     = 9.dp
        val bubbleShadowElevationReceived = 5.dp
        val textPrimary         = Color(0xFF1A1A1F)
        val textSecondary       = Color(0xFF5A5A65)
        val textMuted           = Color(0xFF9A9AA5)
        val accent              = Color(0xFF5B8DEF)
        val systemBubble        = Color(0x10000020)
    }

    @Composable
    fun bubbleGradient(isFromMe: Boolean): Brush {
        val dark = isXentropInDarkTheme()
        // The four branches cover every combination of theme and side, and each picks a three-stop
        // list from a single palette.
        val colors = when {
            dark && isFromMe  -> listOf(Dark.sentGradientStart, Dark.sentGradientMid, Dark.sentGradientEnd)
            dark && !isFromMe -> listOf(Dark.receivedGradientStart, Dark.receivedGradientMid, Dark.receivedGradientEnd)
            !dark && isFromMe -> listOf(Light.sentGradientStart, Light.sentGradientMid, Light.sentGradientEnd)
            else              -> listOf(Light.receivedGradientStart, Light.receivedGradientMid, Light.receivedGradientEnd)
        }
        // Offset.Zero to Offset.Infinite runs the gradient from the top-left to the bottom-right
        // of whatever area is drawn, so every bubble gets the full diagonal whatever its size.
        return Brush.linearGradient(
            colors = colors,
            start = Offset.Zero,
            end = Offset.Infinite
        )
    }

    @Composable
    fun bubbleRimColor(isFromMe: Boolean): Color {
        val dark = isXentropInDarkTheme()
        return when {
            dark  && isFromMe  -> Dark.sentRim
            dark  && !isFromMe -> Dark.receivedRim
            ! dark && isFromMe -> Light.sentRim
            else               -> Light.receivedRim
        }
    }

    @Composable
    fun bubbleShadowColor(isFromMe: Boolean): Color {
        val dark = isXentropInDarkTheme()
        return when {
            // The theme is tested first, so in dark mode isFromMe is ignored and both sides get no
            // visible shadow.
            dark  -> Color.Transparent
            isFromMe -> Light.sentShadow
            else     -> Light.receivedShadow
        }
    }

    @Composable
    fun inputFieldGradient(): Brush =
        Brush.linearGradient(
            colors = if (isXentropInDarkTheme()) {
                listOf(Dark.inputGradientStart, Dark.inputGradientEnd)
            } else {
                listOf(Light.inputGradientStart, Light.inputGradientEnd)
            }
        )

    @Composable
    fun inputFieldRimColor(): Color = if (isXentropInDarkTheme()) Dark.inputRim else Light.inputRim

    @Composable
    fun chatBackgroundGradient(): Brush = if (isXentropInDarkTheme()) {
        // Both stops are the same black, so this paints a flat fill while keeping the Brush return
        // type that the light branch needs for its three-stop vertical fade.
        Brush.verticalGradient(listOf(Dark.inputBarBg, Dark.inputBarBg))
    } else {
        Brush.verticalGradient(
            colors = listOf(Light.chatBgTop, Light.chatBgBottomAnchor, Light.chatBgBottom)
        )
    }

    @Composable
    fun textColor(): Color = if (isXentropInDarkTheme()) Dark.textPrimary else Light.textPrimary

    @Composable
    fun textSecondary(): Color = if (isXentropInDarkTheme()) Dark.textSecondary else Light.textSecondary

    @Composable
    fun textMuted(): Color = if (isXentropInDarkTheme()) Dark.textMuted else Light.textMuted

    @Composable
    fun accentColor(): Color = if (isXentropInDarkTheme()) Dark.accent else Light.accent

    @Composable
    fun inputBarBg(): Color = if (isXentropInDarkTheme()) Dark.inputBarBg else Light.inputBarBg

    @Composable
    fun systemBubbleColor(): Color = if (isXentropInDarkTheme()) Dark.systemBubble else Light.systemBubble

    @Composable
    fun inputFieldBg(): Color = if (isXentropInDarkTheme()) Dark.inputGradientEnd else Light.inputGradientStart

    /**
     * Both palettes set inputRim to Color.Transparent, so this border draws nothing in either
     * theme.
     */
    @Composable
    fun inputFieldBorder(): Color = inputFieldRimColor()

    /**
     * The arguments are topStart, topEnd, bottomEnd and bottomStart. A sent bubble gets (18, 18,
     * 8, 18), with the 8dp tail at the bottom end. A received one gets (18, 18, 18, 8), with the
     * tail at the bottom start.
     */
    fun bubbleShape(isFromMe: Boolean): RoundedCornerShape =
        RoundedCornerShape(
            bubbleRadius,
            bubbleRadius,
            if (isFromMe) bubbleCornerRadius else bubbleRadius,
            if (isFromMe) bubbleRadius else bubbleCornerRadius
        )

    /**
     * Only the outer edges of a run of consecutive bubbles keep the full 18dp radius, and the 9dp
     * corners face neighbouring bubbles. For three sent messages: the first gets (18, 18, 9, 9),
     * the middle gets (9, 9, 9, 9) and the last gets (9, 9, 8, 18).
     */
    fun groupedBubbleShape(isFromMe: Boolean, isFirst: Boolean, isLast: Boolean): RoundedCornerShape {
        val r = bubbleRadius
        val mid = 9.dp
        return when {
            // A run of one message is both first and last, so it takes the ungrouped shape with
            // its tail corner.
            isFirst && isLast -> bubbleShape(isFromMe)
            isFirst           -> RoundedCornerShape(r, r, mid, mid)
            isLast            -> RoundedCornerShape(
                mid, mid,
                if (isFromMe) bubbleCornerRadius  else r,
                if (!isFromMe) bubbleCornerRadius else r
            )
            else              -> RoundedCornerShape(mid, mid, mid, mid)
        }
    }
}
