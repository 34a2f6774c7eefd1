/*
 * Draws a typing indicator as a bubble holding three small dots whose opacity pulses in a
 * staggered wave. One infinite transition drives three float animations, and each dot's current
 * value sets the alpha of its colour.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Typing indicator: three pulsing dots inside a received-message bubble.
@Composable
public fun TerraTypingIndicator(
  modifier: Modifier = Modifier,
) {
  // A single transition puts all three animations on the same clock, so their offsets stay fixed
  // relative to each other.
  val transition = rememberInfiniteTransition(label = "typing")
  // Rises from 0.38 to 1 over 760 ms and then reverses, so one full pulse lasts 1520 ms.
  val dot1 = transition.animateFloat(
    initialValue = 0.38f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(tween(760, delayMillis = 0, easing = LinearEasing), RepeatMode.Reverse),
    label = "dot1",
  )
  // Starts 130 ms behind the first dot, which creates the stagger.
  val dot2 = transition.animateFloat(
    initialValue = 0.38f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(tween(760, delayMillis = 0, easing = LinearEasing), RepeatMode.Reverse, StartOffset(130)),
    label = "dot2",
  )
  // Lags 260 ms, twice the second dot's offset.
  val dot3 = transition.animateFloat(
    initialValue = 0.38f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(tween(760, delayMillis = 0, easing = LinearEasing), RepeatMode.Reverse, StartOffset(260)),
    label = "dot3",
  )
  val tokens = rememberGlassTokens()
  val shape = Ton618Glass.bubbleShape(false)
  Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Box(
      modifier = Modifier
        .clip(shape)
        .background(tokens.receivedGradient)
        .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Reading each value subscribes this scope, so it recomposes as the dots animate. The
        // alpha is 0.32 plus the value times 0.42: a value of 0.38 gives about 0.48 and a value of
        // 1 gives 0.74. The dots therefore never vanish or reach full opacity.
        listOf(dot1.value, dot2.value, dot3.value).forEach { alpha ->
          Box(
            modifier = Modifier
              .size(5.6.dp)
              .clip(CircleShape)
              .background(tokens.textSecondary.copy(alpha = 0.32f + (alpha * 0.42f))),
          )
        }
      }
    }
  }
}
