/*
 * Hands all captions, keyed by page index, to the send callback along with the selected quality.
 * Both values are captured when this object is built.
 */
package com.miravo.xentrop.ui.components

import com.miravo.xentrop.service.VideoQuality

internal class TerraMediaPreviewSend(
    private val onSend: (Map<Int, String>, VideoQuality) -> Unit,
    private val captions: Map<Int, String>,
    private val selectedQuality: VideoQuality
) : () -> Unit {
    override fun invoke() {
        onSend(captions, selectedQuality)
    }
}
