/*
 * Renders the page counter as white label text with padding. It shows the pager's page as a
 * one-based position over the number of media URIs.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TerraMediaPreviewCounter(
    private val pagerState: PagerState,
    private val mediaUris: List<Uri>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // currentPage is zero-based, so index 2 of five URIs reads "3 / 5". The total comes from
        // the list rather than the pager, so the two must have the same length.
        Text(
            "${pagerState.currentPage + 1} / ${mediaUris.size}",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
