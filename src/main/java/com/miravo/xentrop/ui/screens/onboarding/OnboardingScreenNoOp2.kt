package com.miravo.xentrop.ui.screens.onboarding

/**
 * Second shared no-op callback, one singleton instance behaving exactly like NoOp1.
 */
internal data object OnboardingScreenNoOp2 : Function0<Unit> {
    override fun invoke() = Unit
}
