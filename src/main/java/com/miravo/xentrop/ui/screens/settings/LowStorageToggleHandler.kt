/*
 * Switch callback that forwards the new flag to updatePolicy as a LowStoragePolicyUpdate.
 */
package com.miravo.xentrop.ui.screens.settings

class LowStorageToggleHandler(private val viewModel: StorageUsageViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updatePolicy(LowStoragePolicyUpdate(enabled))
}
