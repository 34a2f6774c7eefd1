/*
 * Returns the full width, so entering content starts one width right.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal data object OnboardingScreenSlideInOffset : Function1<Int, Int> {
    override fun invoke(value: Int) = value
}
