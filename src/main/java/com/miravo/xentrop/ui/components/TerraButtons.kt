/*
 * Two themed buttons that share the label typography and the Ton618Typography tracking. The
 * primary button fills the width at a fixed height and radius from Ton618Dimens and takes its
 * colors from isXentropInDarkTheme. The text button takes a caller color and a fixed 44 dp height.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Dimens
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Full-width primary action. While [isLoading] the label gives way to a small spinner and taps
 * are ignored, whatever [enabled] says.
 */
@Composable
fun TerraPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false
) {
    val isDark = isXentropInDarkTheme()
    // Dark theme uses a white pill with black text; light theme uses the accent.
    val container = if (isDark) Color.White else MaterialTheme.colorScheme.primary
    // Always paired with container, so the label and spinner contrast with the pill in both
    // themes.
    val content = if (isDark) Color.Black else MaterialTheme.colorScheme.onPrimary
    // The disabled label is made opaque by compositing: in dark theme, black at 45% over white
    // gives a solid mid gray rather than a translucent color over the 18%-alpha container.
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = modifier.fillMaxWidth().height(Ton618Dimens.buttonHeight),
        shape = RoundedCornerShape(Ton618Dimens.buttonRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.18f),
            disabledContentColor = content.copy(alpha = 0.45f).compositeOver(container)
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
    ) {
        // The fixed button height keeps the size the same when the label turns into a spinner; the
        // spinner uses the content color so it matches the text it stands in for.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(Ton618Dimens.buttonIconSize),
                color = content,
                strokeWidth = 2.dp
            )
        } else {
            // Medium weight is set over labelLarge, so the primary label is heavier than the text
            // button's.
            Text(
                text = text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                letterSpacing = Ton618Typography.trackingLabel
            )
        }
    }
}

/**
 * Low-emphasis text action, e.g. "Skip for now". [color] defaults to the theme's primary color.
 */
@Composable
fun TerraTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.primary
) {
    // The default color is read from the theme during composition, and the disabled state reuses
    // it at 38% alpha rather than a separate theme color.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(44.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = color,
            disabledContentColor = color.copy(alpha = 0.38f)
        )
    ) {
        // Same style and tracking as the primary label, but without the Medium weight override.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            letterSpacing = Ton618Typography.trackingLabel
        )
    }
}
