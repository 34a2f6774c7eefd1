/*
 * String callback that passes each received value unchanged to updateDisplayName.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class UpdateDisplayName(
    private val viewModel: OnboardingViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateDisplayName(it)
    }
}
