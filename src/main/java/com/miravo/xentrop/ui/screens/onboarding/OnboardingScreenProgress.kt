/*
 * Wraps a fixed progress value as a lambda returning it unchanged.
 */
package com.miravo.xentrop.ui.screens.onboarding

private class OnboardingScreenProgress(
    private val progress: Float,
) : Function0<Float> {
    override fun invoke() = progress
}
