package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Line icons for the voice bubble's transport button, drawn on a 24-unit grid with 2-unit round
 * strokes. Tint them through Icon's tint; the stroke color here is only a placeholder.
 */
internal object LucideIcons {
    val Play: ImageVector by lazy {
        lineIcon("Play") {
            moveTo(6f, 3f)
            lineTo(20f, 12f)
            lineTo(6f, 21f)
            close()
        }
    }

    val Pause: ImageVector by lazy {
        lineIcon("Pause") {
            moveTo(7f, 4f); lineTo(9f, 4f); lineTo(9f, 20f); lineTo(7f, 20f); close()
            moveTo(15f, 4f); lineTo(17f, 4f); lineTo(17f, 20f); lineTo(15f, 20f); close()
        }
    }

    /** A note in a ring, shown while a voice note is being prepared. */
    val MusicNoteCircle: ImageVector by lazy {
        lineIcon("MusicNoteCircle") {
            // Ring
            moveTo(22f, 12f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 2f, y1 = 12f)
            arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 22f, y1 = 12f)
            // Stem and flag
            moveTo(11f, 16f)
            lineTo(11f, 7f)
            lineTo(15f, 8.5f)
            // Note head
            moveTo(11f, 16f)
            arcTo(2f, 2f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 7f, y1 = 16f)
            arcTo(2f, 2f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11f, y1 = 16f)
        }
    }

    private fun lineIcon(name: String, pathData: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = "Lucide.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = pathData
        ).build()
}
