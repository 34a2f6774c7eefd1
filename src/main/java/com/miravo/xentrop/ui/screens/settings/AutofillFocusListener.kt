/*
 * Focus callback that requests autofill for a node when its field gains focus and cancels it when
 * focus leaves.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.compose.ui.autofill.Autofill
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.focus.FocusState

internal class AutofillFocusListener(
    private val autofill: Autofill?,
    private val node: AutofillNode
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // A null autofill makes both branches no-ops.
        if (state.isFocused) autofill?.requestAutofillForNode(node) else autofill?.cancelAutofillForNode(node)
    }
}
