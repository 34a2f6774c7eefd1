/*
 * Selector callback that forwards the chosen day count to updatePolicy as a RetentionDaysUpdate.
 */
package com.miravo.xentrop.ui.screens.settings

class RetentionDaysHandler(private val viewModel: StorageUsageViewModel) : (Int) -> Unit {
    override fun invoke(days: Int) = viewModel.updatePolicy(RetentionDaysUpdate(days))
}
