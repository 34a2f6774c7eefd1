package com.miravo.xentrop.ui.screens.onboarding

/**
 * Shared do-nothing callback; as a data object, every use passes the same instance.
 */
internal data object OnboardingScreenNoOp1 : Function0<Unit> {
    override fun invoke() = Unit
}
