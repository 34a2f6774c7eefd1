package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.theme.Ton618Typography

@Composable
fun TerraViewOnceMessage(
    isFromMe: Boolean,
    isViewed: Boolean,
    timestamp: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isListScrolling: Boolean = false
) {
    val tokens = rememberGlassTokens()
    val brush = tokens.gradient(isFromMe)
    val shape = Ton618Glass.bubbleShape(isFromMe)

    // The outer Row fills the width so that End or Start arrangement can push the bubble to the
    // correct edge.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The bubble may grow to at most 85% of the row, then wrapContentWidth shrinks it to its
        // content and pins it to the sender's side (a 400dp row caps it at 340dp). Clip comes
        // before background and clickable so the gradient and the touch ripple both stay inside
        // the bubble shape.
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
                // An unviewed photo shows the open-eye icon in the accent colour; a viewed one
                // shows the crossed-out eye, muted. The description is null because the text
                // beside it states the same state.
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

            // fontSize and letterSpacing are copied over labelSmall, so theme changes to that
            // style's size don't reach this label.
            Text(
                text = cipherStrength,
                color = tokens.textAccent,
                fontFamily = Ton618Typography.MonoFontFamily,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp,
                    letterSpacing = Ton618Typography.trackingWide
                )
            )
        }
    }
}
