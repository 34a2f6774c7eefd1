/*
 * Builds the animation played when the onboarding step changes: incoming content slides in from
 * the right while fading in, and outgoing content slides left while fading out.
 */
package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

internal data object OnboardingScreenContentTransform :
    Function1<AnimatedContentTransitionScope<OnboardingStep>, ContentTransform> {
    /**
     * The result does not depend on the initial or target step, so a backward move also enters
     * from the right.
     */
    override fun invoke(
        it: AnimatedContentTransitionScope<OnboardingStep>,
    ) = slideInHorizontally(
        initialOffsetX = OnboardingScreenSlideInOffset,
    ) + fadeIn() togetherWith slideOutHorizontally(
        targetOffsetX = OnboardingScreenSlideOutOffset,
    ) + fadeOut()
}
