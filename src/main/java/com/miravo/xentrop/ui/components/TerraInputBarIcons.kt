package com.miravo.xentrop.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

// Icons drawn inside the composer's field and reply bar. The "bar" pair sits over the rich input,
// the "glass" pair inside GlassInputField; both use the field's secondary text color so they
// match whichever field is shown.

@Composable
internal fun barAttachIcon() = AttachGlyph()

@Composable
internal fun barCameraIcon() = CameraGlyph()

@Composable
internal fun glassAttachIcon() = AttachGlyph()

@Composable
internal fun glassCameraIcon() = CameraGlyph()

@Composable
internal fun replyCloseIcon() {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Cancel reply",
        tint = Ton618Glass.textSecondary(),
        modifier = Modifier.size(18.dp)
    )
}

@Composable
private fun AttachGlyph() {
    // The paper clip is tilted like a clip on a page.
    Icon(
        imageVector = Icons.Outlined.AttachFile,
        contentDescription = "Attach",
        tint = Ton618Glass.textSecondary(),
        modifier = Modifier.size(19.dp).rotate(45f)
    )
}

@Composable
private fun CameraGlyph() {
    Icon(
        imageVector = Icons.Outlined.PhotoCamera,
        contentDescription = "Camera",
        tint = Ton618Glass.textSecondary(),
        modifier = Modifier.size(19.dp)
    )
}
