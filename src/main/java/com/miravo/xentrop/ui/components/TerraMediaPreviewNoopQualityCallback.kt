/*
 * Video quality callback that ignores its argument and does nothing.
 */
package com.miravo.xentrop.ui.components

import com.miravo.xentrop.service.VideoQuality

internal object TerraMediaPreviewNoopQualityCallback : (VideoQuality) -> Unit {
    override fun invoke(p1: VideoQuality) = Unit
}
