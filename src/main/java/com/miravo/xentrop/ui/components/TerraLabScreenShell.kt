/*
 * Wraps a debug screen in a full-screen column with a fixed-height title bar on top and the
 * caller's content below. The column paints the theme background and then pads for the status and
 * navigation bars, so the colour runs behind the system bars while the controls stay clear of
 * them. The back button only forwards taps to onBack; the shell keeps no state of its own.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Frame for the debug lab screens: a compact monospace title bar with a back arrow above a
 * full-size content area.
 */
@Composable
fun TerraLabScreenShell(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    // Background is applied before the inset paddings, so it reaches under the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // A fixed 48dp bar keeps the same height whatever the title's length; only the end is
        // padded, since the IconButton's touch area already gives spacing at the start.
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The auto-mirrored arrow turns around in right-to-left layouts.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
            // Monospace plus label tracking sets the lab screens' titles apart from the normal app
            // headers.
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontFamily = FontFamily.Monospace,
                letterSpacing = Ton618Typography.trackingLabel,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
        // weight(1f) gives the content all height under the bar, so a scrolling list inside gets a
        // bounded size.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            content()
        }
    }
}
