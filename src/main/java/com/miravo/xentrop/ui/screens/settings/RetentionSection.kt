/*
 * Renders the retention card body as a single RetentionSelector. Its selection mirrors
 * policy.value.keepDays, and each choice flows back through RetentionDaysHandler into the view
 * model.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.miravo.xentrop.service.media.MediaStoragePolicyState

/** Content of the retention section card. */
class RetentionSection(
    private val colors: StorageColors,
    private val policy: State<MediaStoragePolicyState>,
    private val viewModel: StorageUsageViewModel
) {
    @Composable
    operator fun invoke(
            scope: ColumnScope
        ) {
            // Reading policy.value here recomposes the selector whenever the policy State changes.
            RetentionSelector(
                selectedDays = policy.value.keepDays,
                colors = colors,
                onSelected = RetentionDaysHandler(viewModel)
            )
    }
}
