/*
 * Exposes a fixed upload progress as a () -> Float provider.
 */
package com.miravo.xentrop.ui.components

class TerraMediaUploadProgress(
    private val uploadProgress: Float?
) : () -> Float {

    override fun invoke(): Float {
        // A null progress is reported as 0f.
        return uploadProgress ?: 0f
    }

}
