/*
 * Returns the upload progress captured at construction, with null read as 0.
 */
package com.miravo.xentrop.ui.components.voice

internal class UploadProgressAction(private val uploadProgress: Float?) : () -> Float {
    override fun invoke(): Float = uploadProgress ?: 0f
}
