/*
 * String callback that passes each received value unchanged to the view model's
 * updateEnterpriseAccessLink.
 */
package com.miravo.xentrop.ui.screens.onboarding

internal class UpdateEnterpriseAccessLink(
    private val viewModel: OnboardingViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateEnterpriseAccessLink(it)
    }
}
