/*
 * Switch callback that forwards the new flag to updatePolicy as a MobilePolicyUpdate.
 */
package com.miravo.xentrop.ui.screens.settings

class MobileToggleHandler(private val viewModel: StorageUsageViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updatePolicy(MobilePolicyUpdate(enabled))
}
