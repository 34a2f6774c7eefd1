/*
 * Draws a small animated on/off switch that holds no state of its own and shows whatever `checked`
 * the caller passes in. The knob's horizontal offset follows `checked` with a bouncy spring, and
 * the track colour follows it with a 200 ms tween, picking a dark or light palette from the app
 * theme. A tap fires a short vibration first and then reports the opposite value through
 * `onCheckedChange`, so the switch only moves once the caller recomposes with the new value. When
 * `enabled` is false, clicks are ignored and the track is drawn at half alpha.
 */
package com.miravo.xentrop.ui.components

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Track colours for the checked state, with the second one used when the app theme is dark.
 */
private val AppleGreen     = Color(0xFF34C759)
private val AppleGreenDark = Color(0xFF30D158)

@Composable
fun TerraSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val context = LocalContext.current
    val view = LocalView.current
    val isDark = isXentropInDarkTheme()

    // The 32dp-wide track holds a 17dp knob, so the 15dp offset puts the knob's right edge at 32dp
    // and 1.5dp leaves a small left inset. A damping ratio below 1 lets the spring overshoot and
    // settle, which gives the bounce.
    val thumbOffset by animateDpAsState(if (checked) 15.dp else 1.5.dp, spring(dampingRatio = 0.5f, stiffness = 400f), label = "thumb")
    
    val trackColor by animateColorAsState(
        targetValue = if (checked) {
            if (isDark) AppleGreenDark else AppleGreen
        } else {
            if (isDark) Color(0xFF39393D) else Color(0xFFE5E5EA)
        },
        animationSpec = tween(200),
        label = "color"
    )
    // Only the track colour is multiplied by this alpha, so the knob stays fully opaque when
    // disabled.
    val alpha = if (enabled) 1f else 0.5f

    // Kept across recompositions and paired with `indication = null`, so a tap shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(modifier = modifier
        .width(32.dp).height(20.dp)
        .clip(RoundedCornerShape(10.dp))
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled) {
            // Haptic feedback before reporting the toggle
            triggerHaptic(context, view)
            // Reports the negation of the current input rather than flipping anything locally, so
            // the caller must store the value and pass it back as `checked`.
            onCheckedChange(!checked) 
        }) {
        
        // 1. Track with Inner Shadow
        Box(modifier = Modifier.fillMaxSize().background(trackColor.copy(alpha = alpha), RoundedCornerShape(10.dp))) {
            // A 4dp top gradient is drawn only while off, stronger in dark theme (0.25 vs 0.1
            // black), to suggest an inset track.
            if (!checked) {
                Box(modifier = Modifier.fillMaxWidth().height(4.dp).background(
                    brush = Brush.verticalGradient(listOf(Color.Black.copy(alpha = if (isDark) 0.25f else 0.1f), Color.Transparent)),
                    shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
                ))
            }
        }

        // 2. The Knob
        Box(modifier = Modifier
            .offset(x = thumbOffset, y = 1.5.dp)
            .size(17.dp)) {
            
            // Shadow Layer (Lifted)
            Box(modifier = Modifier
                .offset(y = 1.dp)
                .size(17.dp)
                .shadow(
                    elevation = 4.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.2f),
                    spotColor = Color.Black.copy(alpha = 0.15f)
                )
                .background(Color(0xFFE8E8E8), CircleShape)
            )

            // Surface Layer (Glassy Gradient)
            Box(modifier = Modifier
                .size(17.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White,           // Bright top
                            Color(0xFFF5F5F5),     // Mid
                            Color(0xFFECECEC)      // Darker bottom edge
                        )
                    ),
                    shape = CircleShape
                )
                .border(0.5.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.8f), Color(0xFFD0D0D0).copy(alpha = 0.5f))), CircleShape)
            ) {
                // Specular Reflection Highlight (Light Direction)
                Box(modifier = Modifier.fillMaxSize().padding(2.dp).drawBehind {
                    // After the 2dp padding the drawing area is 13dp, so the radius is about 13 /
                    // 2.2 ≈ 5.9dp, centred at 35% of the height. Its white gradient fades out by
                    // half the height, which lights the upper part of the knob.
                    drawCircle(
                        brush = Brush.verticalGradient(
                            listOf(Color.White.copy(alpha = 0.9f), Color.White.copy(alpha = 0.0f)),
                            endY = size.height * 0.5f
                        ),
                        radius = size.minDimension / 2.2f,
                        center = Offset(size.width / 2, size.height * 0.35f)
                    )
                })
            }
        }
    }
}

/**
 * Plays a 25 ms one-shot vibration at the device's default amplitude, which needs the VIBRATE
 * permission.
 */
private fun triggerHaptic(context: Context, view: View) {
    
    // API 31 and later expose vibrators through VibratorManager, and older releases use the legacy
    // Vibrator service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager = ContextCompat.getSystemService(context, VibratorManager::class.java)
        // If the service or its default vibrator is null, the safe calls skip the vibration
        // without error.
        vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        // A failed cast or a missing service yields null, so this branch also silently skips the
        // vibration.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
