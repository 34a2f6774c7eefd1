/*
 * Picks one of three connection phases from the two flags and cross-fades the header subtitle
 * between them through AnimatedContent, which re-runs its transition only when the phase changes.
 * The caller's connected content is shown as is, while both offline-type phases share a muted
 * colour and the single-line StatusLabel text style. The entering label comes from above using the
 * sign-flipping offset object, and the leaving label moves up with its twin.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Derived fresh on every recomposition from the two flags; never stored.
 */
private enum class ConnectionPhase { CONNECTED, RECONNECTING, OFFLINE }

/**
 * Subtitle slot of a chat header. While connected it shows [contentWhenConnected]; otherwise a
 * "Connecting…" spinner (reconnecting) or "Waiting for network" (offline). On a phase change the
 * new label slides in from above while the old one slides up and out.
 */
@Composable
fun TerraConnectionStatus(
    isConnected: Boolean,
    isReconnecting: Boolean,
    modifier: Modifier = Modifier,
    contentWhenConnected: @Composable () -> Unit
) {
    // isConnected is checked first, so when both flags are true the phase is CONNECTED and the
    // reconnect spinner is hidden.
    val phase = when {
        isConnected -> ConnectionPhase.CONNECTED
        isReconnecting -> ConnectionPhase.RECONNECTING
        else -> ConnectionPhase.OFFLINE
    }
    // The target is the enum, not the flags, so changes inside contentWhenConnected and flag flips
    // that land on the same phase never start a transition. Entering takes 220 ms and leaving 180
    // ms, so the old label is gone before the new one settles.
    AnimatedContent(
        targetState = phase,
        modifier = modifier,
        transitionSpec = {
            (slideInVertically(tween(220), TerraConnectionStatusSlideInOffset) + fadeIn(tween(220)))
                .togetherWith(slideOutVertically(tween(180), TerraConnectionStatusSlideOutOffset) + fadeOut(tween(180)))
        },
        label = "connectionStatus"
    ) { current ->
        val muted = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f)
        // The branch uses the lambda's current argument, not phase, so the outgoing copy keeps
        // drawing its own phase while it animates out.
        when (current) {
            ConnectionPhase.CONNECTED -> contentWhenConnected()
            ConnectionPhase.RECONNECTING -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                CircularProgressIndicator(modifier = Modifier.size(9.dp), strokeWidth = 1.2.dp, color = muted)
                StatusLabel("Connecting…", muted)
            }
            ConnectionPhase.OFFLINE -> StatusLabel("Waiting for network", muted)
        }
    }
}

/**
 * maxLines = 1 keeps the subtitle slot one line tall, so the header does not jump in height
 * between phases.
 */
@Composable
private fun StatusLabel(text: String, color: Color) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 10.5.sp,
            letterSpacing = Ton618Typography.trackingLabel
        ),
        color = color,
        maxLines = 1
    )
}
