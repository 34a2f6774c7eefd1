/*
 * A lab screen that shows one layout at a time, picked from a row of filter chips with one chip
 * per ProbeMode. Apart from PlainCenter, every mode hosts the same reversed 40-row list in a
 * different parent: the list alone, a weighted list with a fixed composer line under it, or a
 * nested Material Scaffold whose bottom bar padding goes to the list. The chosen mode lives in
 * saveable state, so it survives activity recreation.
 */
package com.miravo.xentrop.ui.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.components.TerraLabScreenShell

/**
 * Lab screen: the same short list laid out in each [ProbeMode], to see where the chat viewport's
 * edges land under each arrangement.
 */
@Composable
fun ViewportProbeScreen(onBack: () -> Unit) {
    // Because the state is saved through rememberSaveable, ProbeMode has to be saveable; as an
    // enum it is saved without a custom Saver.
    var mode by rememberSaveable { mutableStateOf(ProbeMode.PlainCenter) }
    // The list is rebuilt on each recomposition with labels from "Row 1" to "Row 40", so the
    // numbering starts at 1, not 0.
    val rows = List(40) { "Row ${it + 1}" }
    TerraLabScreenShell("Viewport probe", onBack) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chips follow the order in which the enum is declared, and exactly one is
                // selected, the one equal to the current mode.
                ProbeMode.entries.forEach { entry ->
                    FilterChip(
                        selected = entry == mode,
                        onClick = { mode = entry },
                        label = { ViewportProbeModeLabel(entry) }
                    )
                }
            }
            // The weight gives the probe area all the height the chip row leaves, so each mode
            // measures against the same viewport.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (mode) {
                    ProbeMode.PlainCenter -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Viewport center", color = MaterialTheme.colorScheme.onBackground)
                    }
                    // With no other parent in this mode, the list's edges are the probe area's
                    // edges.
                    ProbeMode.ReverseLazyOnly -> ProbeList(rows, Modifier.fillMaxSize())
                    // The Column measures the composer text at its natural height first, and the
                    // weighted list takes whatever height is left above it.
                    ProbeMode.ColumnWeightPlusLazy -> Column(Modifier.fillMaxSize()) {
                        ProbeList(rows, Modifier.weight(1f))
                        Text("Composer", Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.onBackground)
                    }
                    // The inner Scaffold's padding carries the bottom bar's height, and applying
                    // it to the list keeps the last rows clear of the composer.
                    ProbeMode.NestedMaterialScaffold -> Scaffold(
                        bottomBar = { Text("Composer", Modifier.fillMaxWidth().padding(16.dp)) }
                    ) { padding ->
                        ProbeList(rows, Modifier.fillMaxSize().padding(padding))
                    }
                }
            }
        }
    }
}

@Composable
private fun ProbeList(rows: List<String>, modifier: Modifier) {
    // Because of reverseLayout, "Row 1" sits at the bottom edge and the list starts anchored
    // there.
    LazyColumn(modifier, reverseLayout = true) {
        items(rows) { row ->
            Text(row, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onBackground)
        }
    }
}
