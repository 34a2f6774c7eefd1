package com.miravo.xentrop.ui.screens.onboarding

/**
 * Another shared do-nothing callback, behaving the same as NoOp1 and NoOp2.
 */
internal data object OnboardingScreenNoOp19 : Function0<Unit> {
    override fun invoke() = Unit
}
