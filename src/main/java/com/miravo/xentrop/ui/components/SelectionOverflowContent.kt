/*
 * Shows SelectionOverflowPanel and wraps onInfo so that the more menu closes, by setting
 * showMoreMenuState to false, before onInfo runs.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class SelectionOverflowContent(
    private val isDark: Boolean,
    private val textColor: Color,
    private val iconColor: Color,
    private val selectedCount: Int,
    private val onInfo: () -> Unit,
    private val showMoreMenuState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The wrapper is remembered with onInfo as its only key, so it is rebuilt only when onInfo
        // changes. It keeps the showMoreMenuState from its first composition.
        val overflowOnInfo: () -> Unit = remember(onInfo) {
            {
                showMoreMenuState.value = false
                onInfo()
            }
        }
        SelectionOverflowPanel(
            isDark = isDark,
            textColor = textColor,
            iconColor = iconColor,
            selectedCount = selectedCount,
            onInfo = overflowOnInfo,
        )
    }
}
