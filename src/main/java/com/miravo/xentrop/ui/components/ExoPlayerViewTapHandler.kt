/*
 * Adapts a no-argument tap callback to an offset handler and ignores the offset.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.geometry.Offset

internal class ExoPlayerViewTapHandler(private val onTap: () -> Unit) : (Offset) -> Unit { override fun invoke(offset: Offset) = onTap() }
