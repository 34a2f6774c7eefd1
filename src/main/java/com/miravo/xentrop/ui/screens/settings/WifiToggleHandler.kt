/*
 * Switch callback that forwards the new flag to updatePolicy as a WifiPolicyUpdate.
 */
package com.miravo.xentrop.ui.screens.settings

class WifiToggleHandler(private val viewModel: StorageUsageViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updatePolicy(WifiPolicyUpdate(enabled))
}
