/*
 * Reports the notifications permission result to the view model, always passing true.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class OnboardingScreenNotificationsPermissionResult(
    private val viewModel: OnboardingViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onNotificationsPermissionResult(true)
    }
}
