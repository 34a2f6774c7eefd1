/*
 * Click callback that sends the captured readiness item's code to onFix, so one shared handler can
 * tell rows apart.
 */
package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.reliability.ReliabilityReadinessItem

internal class CallReliabilityFixAction(
    private val onFix: (String) -> Unit,
    private val item: ReliabilityReadinessItem
) : () -> Unit {
    override fun invoke() {
        onFix(item.code)
    }
}
