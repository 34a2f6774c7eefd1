/*
 * Renders one short numbered text label per ProbeMode.
 */
package com.miravo.xentrop.ui.debug

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ViewportProbeModeLabel(mode: ProbeMode) {
    // With no else branch, a new ProbeMode value needs its own label here.
    val s = when (mode) {
        ProbeMode.PlainCenter -> "1 Plain"
        ProbeMode.ReverseLazyOnly -> "2 Rev Lazy"
        ProbeMode.ColumnWeightPlusLazy -> "3 Col+wt"
        ProbeMode.NestedMaterialScaffold -> "4 Nest Scaff"
    }
    Text(s)
}
