/*
 * Negates the width: with width 1080, content exits at x = -1080.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal data object OnboardingScreenSlideOutOffset : Function1<Int, Int> {
    override fun invoke(value: Int) = -value
}
