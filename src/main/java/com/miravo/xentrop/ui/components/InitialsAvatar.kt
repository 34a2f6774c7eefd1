/*
 * Draws a circular avatar with up to two uppercase initials over a two-color linear gradient. Both
 * the initials and the gradient come only from the display name, and both are cached per name with
 * remember, so recomposing with the same name reuses them. The colors come from a fixed palette
 * indexed by the name's hash, which keeps a given name on the same pair.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.absoluteValue

@Composable
fun InitialsAvatar(
    displayName: String,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp
) {
    val initials = remember(displayName) {
        // Blank tokens from repeated spaces are dropped, then only the first two tokens count.
        // For example, "ada lovelace" gives "AL", and a blank name gives "?".
        displayName.trim()
            .split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifEmpty { "?" }
    }
    
    // Keyed on displayName like the initials, so the palette lookup runs again only when the name
    // changes.
    val gradientColors = remember(displayName) { generateGradientColors(displayName) }
    
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(gradientColors.first, gradientColors.second)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Uses the size's numeric value, so the default 96dp gives 38.4sp and 48dp gives 19.2sp.
        val fontSize = (size.value * 0.4f).sp // 40% of container size
        Text(
            text = initials,
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontSize = fontSize,
                letterSpacing = 1.sp
            ),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Smaller variant of [InitialsAvatar] with a 48dp default size.
 */
@Composable
fun InitialsAvatarSmall(
    displayName: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp
) {
    // Passes every argument through unchanged, so only the 48dp default differs.
    InitialsAvatar(displayName, modifier, size)
}

/**
 * Chooses one of the eight pairs from the name's String.hashCode, which depends only on the
 * characters, so equal names get equal colors. For example, a hash of -13 gives -13 % 8 = -5, and
 * its absolute value selects index 5.
 */
private fun generateGradientColors(name: String): Pair<Color, Color> {
    val hash = name.hashCode()
    val gradients = listOf(
        Pair(Color(0xFF1A3A4A), Color(0xFF2A5A6A)),
        Pair(Color(0xFF0A2A3A), Color(0xFF3A6A7A)),
        Pair(Color(0xFF1A2A4A), Color(0xFF4A5A8A)),
        Pair(Color(0xFF2A1A4A), Color(0xFF5A4A8A)),
        Pair(Color(0xFF1A1A2A), Color(0xFF3A4A5A)),
        Pair(Color(0xFF0A1A2A), Color(0xFF2A4A6A)),
        Pair(Color(0xFF0A0A1A), Color(0xFF3A3A6A)),
        Pair(Color(0xFF2A3A4A), Color(0xFF5A6A7A))
    )
    // Remainder first, so a hash of Int.MIN_VALUE still yields a valid index
    return gradients[(hash % gradients.size).absoluteValue]
}
