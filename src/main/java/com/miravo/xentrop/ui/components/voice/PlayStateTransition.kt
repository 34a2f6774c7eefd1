/*
 * Supplies the content transform for swapping play and pause glyphs: the incoming glyph fades in
 * over 120 ms while the outgoing one fades out over 90 ms at the same time. The transition scope
 * is ignored, so both directions look identical.
 */
package com.miravo.xentrop.ui.components.voice

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object PlayStateTransition : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    override fun invoke(transitionScope: AnimatedContentTransitionScope<Boolean>): ContentTransform {
        return fadeIn(animationSpec = tween(durationMillis = 120)) togetherWith fadeOut(
            animationSpec = tween(durationMillis = 90),
        )
    }
}
