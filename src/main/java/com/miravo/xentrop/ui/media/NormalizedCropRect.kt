/*
 * Holds a crop rectangle as its left, top, right and bottom edges.
 */
package com.miravo.xentrop.ui.media

data class NormalizedCropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
