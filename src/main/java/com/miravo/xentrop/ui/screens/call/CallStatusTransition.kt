/*
 * Implements the transition-scope-to-transform function type, building a fresh cross-fade on each
 * call.
 */
package com.miravo.xentrop.ui.screens.call

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/** Cross-fade between status texts. */
internal class CallStatusTransition : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    /**
     * The scope is unused, so every status change gets the same fade.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<String>): ContentTransform {
        // Both fades start together; the 120 ms fade-out ends before the 220 ms fade-in.
        return (fadeIn(animationSpec = tween(220)) togetherWith
            fadeOut(animationSpec = tween(120)))
    }
}
