/*
 * Flips the video quality, reporting AUTO when the captured value is HD and HD for anything else.
 * The value is fixed at construction.
 */
package com.miravo.xentrop.ui.components

import com.miravo.xentrop.service.VideoQuality

internal class TerraMediaPreviewQualityToggle(
    private val onQualityChange: (VideoQuality) -> Unit,
    private val selectedQuality: VideoQuality
) : () -> Unit {
    override fun invoke() {
        onQualityChange(if (selectedQuality == VideoQuality.HD) VideoQuality.AUTO else VideoQuality.HD)
    }
}
