/*
 * Builds the settings panel that previews a profile QR code with copy, image and link actions,
 * plus helpers that share the link as text or as a rendered PNG. The panel itself does no sharing;
 * it passes the link to the three callbacks it is given. For the image, shareProfileQrImage
 * renders off the main thread through buildProfileQrShareBitmap. That function paints a 1080-pixel
 * square card, calls drawIdentityHeader for the avatar or initial and the name, then draws the QR
 * from generateQrBitmap. A single Paint is reused and mutated across these steps, so each step
 * sets the style, color, size and alignment it relies on before drawing.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.components.TerraQrCode

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the preview and buttons only once link is non-null, and a placeholder text while it is
 * null. Every button hands the same link to its own callback.
 */
@Composable
fun ProfileQrSharePanel(
    link: String?,
    displayName: String,
    profilePhotoUri: String?,
    colors: YouSettingsColors,
    onCopy: (String) -> Unit,
    onShareLink: (String) -> Unit,
    onShareImage: (String) -> Unit
) {
    // The card is more opaque (0.82) when the page color is exactly black and lighter (0.74) on
    // any other page color.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 2.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.card.copy(alpha = if (colors.page == Color.Black) 0.82f else 0.74f),
        border = BorderStroke(0.7.dp, colors.border)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Identity QR",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.15.sp
                )
            )
            Spacer(Modifier.size(4.dp))
            Text(
                text = "Share by code, link, or image",
                color = colors.textSecondary.copy(alpha = 0.76f),
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.1.sp
                )
            )
            Spacer(Modifier.size(12.dp))
            // link is a read-only parameter, so the smart cast to String also holds inside the
            // button lambdas below.
            if (link != null) {
                ProfileQrSharePreview(
                    displayName = displayName,
                    profilePhotoUri = profilePhotoUri,
                    link = link,
                    colors = colors
                )
                Spacer(Modifier.size(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ProfileQrShareActionButton(
                        icon = Icons.Outlined.ContentCopy,
                        text = "Copy",
                        onClick = { onCopy(link) },
                        colors = colors,
                        modifier = Modifier.weight(1f)
                    )
                    // This is the only button marked primary, which gives it the accent fill,
                    // border and tint.
                    ProfileQrShareActionButton(
                        icon = Icons.Default.PhotoLibrary,
                        text = "Image",
                        onClick = { onShareImage(link) },
                        colors = colors,
                        modifier = Modifier.weight(1f),
                        isPrimary = true
                    )
                    ProfileQrShareActionButton(
                        icon = Icons.Outlined.Share,
                        text = "Link",
                        onClick = { onShareLink(link) },
                        colors = colors,
                        modifier = Modifier.weight(1f)
                    )
                }
            } else {
                Text(
                    text = "Preparing identity link...",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W300)
                )
            }
        }
    }
}

/**
 * Uses a fixed white card and dark text whatever the theme colors are, laid out in the same order
 * as the exported image: avatar, name, QR, label.
 */
@Composable
private fun ProfileQrSharePreview(
    displayName: String,
    profilePhotoUri: String?,
    link: String,
    colors: YouSettingsColors
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(0.8.dp, Color.Black.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TerraAvatar(
                displayName = displayName,
                size = TerraAvatarSize.Small,
                imageUrl = profilePhotoUri
            )
            Spacer(Modifier.size(8.dp))
            // Long names are cut to one line with an ellipsis, as ellipsizeForPaint does for the
            // exported image.
            Text(
                text = displayName,
                color = Color(0xFF141A21),
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.2.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.size(15.dp))
            TerraQrCode(
                data = link,
                size = 158.dp
            )
            Spacer(Modifier.size(10.dp))
            Text(
                text = "Xentrop identity",
                color = colors.accent,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.W300,
                    letterSpacing = 0.5.sp
                )
            )
        }
    }
}

/**
 * The primary variant uses an accent fill at 0.18 alpha on black pages and 0.12 otherwise, with an
 * accent border and tint. Other buttons use cardAlt and the regular border.
 */
@Composable
private fun ProfileQrShareActionButton(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    colors: YouSettingsColors,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = false
) {
    // This Surface overload takes onClick, so the whole rounded area is the touch target.
    androidx.compose.material3.Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(11.dp),
        color = if (isPrimary) colors.accent.copy(alpha = if (colors.page == Color.Black) 0.18f else 0.12f) else colors.cardAlt,
        border = BorderStroke(0.7.dp, if (isPrimary) colors.accent.copy(alpha = 0.32f) else colors.border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the text next to the icon already labels the button.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (isPrimary) colors.accent else colors.textSecondary
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = text,
                color = if (isPrimary) colors.accent else colors.textPrimary,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.W300),
                maxLines = 1
            )
        }
    }
}

/**
 * Sends the link, prefixed with the app's identity caption, as plain text through the system
 * chooser.
 */
fun shareProfileLink(context: Context, link: String) {
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Xentrop identity: $link")
    }
    context.startActivity(Intent.createChooser(sendIntent, "Share"))
}

/**
 * Renders and writes the PNG on Dispatchers.IO, then resumes on the caller's dispatcher to build
 * the intent and start the chooser. Any exception from drawing, writing, the FileProvider lookup
 * or startActivity ends in a short toast instead of propagating.
 */
suspend fun shareProfileQrImage(
    context: Context,
    link: String,
    displayName: String,
    profilePhotoUri: String?
) {
    try {
        val qrFile = withContext(Dispatchers.IO) {
            val qrBitmap = buildProfileQrShareBitmap(
                context = context,
                link = link,
                displayName = displayName,
                profilePhotoUri = profilePhotoUri
            )
            // Shares go to a subfolder of the cache directory; if the folder already exists,
            // mkdirs leaves it as it is.
            val dir = File(context.cacheDir, "profile_shares").apply { mkdirs() }
            // A millisecond timestamp in the name gives each share its own file, so a file another
            // app may still be reading is not overwritten by the next share.
            val file = File(dir, "xentrop_profile_${System.currentTimeMillis()}.png")
            file.outputStream().use { output ->
                qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            // The pixels are on disk now, and the bitmap is not used again.
            qrBitmap.recycle()
            file
        }
        // The authority must match a FileProvider declared for packageName.fileprovider whose
        // paths include this cache folder. Otherwise getUriForFile throws, and the catch below
        // shows the toast.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            qrFile
        )
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "Xentrop identity: $link")
            // Lets the receiving app read the content URI passed in EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(sendIntent, "Share QR image"))
    } catch (e: Exception) {
        Toast.makeText(context, "Could not create QR image", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Paints onto a 1080 by 1080 canvas: a light background, then a white rounded card inset 96 pixels
 * on each side (96 to 984), then the header, the QR block and a caption with its baseline at y
 * 950.
 */
private fun buildProfileQrShareBitmap(
    context: Context,
    link: String,
    displayName: String,
    profilePhotoUri: String?
): Bitmap {
    val size = 1080
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    canvas.drawColor(Color(0xFFF4F7FA).toArgb())

    val cardRect = RectF(96f, 96f, size - 96f, size - 96f)
    paint.color = Color.White.toArgb()
    canvas.drawRoundRect(cardRect, 48f, 48f, paint)
    // The same rectangle is stroked for a thin border. The style goes back to FILL afterwards so
    // the fills that follow are not drawn as outlines.
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2.5f
    paint.color = Color(0x3AAEBAC5).toArgb()
    canvas.drawRoundRect(cardRect, 48f, 48f, paint)
    paint.style = Paint.Style.FILL

    drawIdentityHeader(
        canvas = canvas,
        paint = paint,
        context = context,
        avatarUri = profilePhotoUri,
        displayName = displayName
    )

    val qrSize = 500
    val qrBitmap = generateQrBitmap(link, qrSize)
    // (1080 - 500) / 2 gives 290, so the QR spans x 290 to 790 and y 390 to 890. The 26-pixel
    // white pad widens this to 264 to 816 and 364 to 916, which keeps it inside the card and above
    // the caption at 950.
    val qrX = (size - qrBitmap.width) / 2f
    val qrY = 390f
    val qrPadding = 26f
    paint.color = Color.White.toArgb()
    canvas.drawRoundRect(
        RectF(
            qrX - qrPadding,
            qrY - qrPadding,
            qrX + qrBitmap.width + qrPadding,
            qrY + qrBitmap.height + qrPadding
        ),
        34f,
        34f,
        paint
    )
    canvas.drawBitmap(qrBitmap, qrX, qrY, null)
    // The QR pixels are already copied onto the canvas, so its separate bitmap is released here.
    qrBitmap.recycle()

    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    paint.color = Color(0xFF5B8DEF).toArgb()
    paint.textSize = 29f
    canvas.drawText("Xentrop identity", size / 2f, 950f, paint)

    return bitmap
}

/**
 * Everything is centred on x 540. The avatar circle has radius 48 around y 220, filling 172 to
 * 268, and the name baseline sits at 332. The name is measured at size 42 before any drawing,
 * which matches the size used to draw it at the end.
 */
private fun drawIdentityHeader(
    canvas: Canvas,
    paint: Paint,
    context: Context,
    avatarUri: String?,
    displayName: String
) {
    // A blank name is replaced only for the caption. The fallback initial still reads the raw
    // displayName and falls back to "X" on its own.
    val safeName = displayName.ifBlank { "Xentrop" }
    paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    paint.textSize = 42f
    val name = ellipsizeForPaint(safeName, paint, 620f)

    val avatarBitmap = loadAvatarBitmap(context, avatarUri)
    if (avatarBitmap != null) {
        // Clipping to the circle makes the square crop look round. save and restoreToCount limit
        // the clip to this draw; without them the later QR and text would be clipped to the avatar
        // circle too.
        val clipPath = Path().apply {
            addCircle(540f, 220f, 48f, Path.Direction.CW)
        }
        val saveCount = canvas.save()
        canvas.clipPath(clipPath)
        // The centred square crop is scaled into the 96 by 96 destination, so non-square photos
        // are not stretched.
        canvas.drawBitmap(
            avatarBitmap,
            centerSquareSource(avatarBitmap),
            RectF(492f, 172f, 588f, 268f),
            null
        )
        canvas.restoreToCount(saveCount)
        avatarBitmap.recycle()
    } else {
        // Fallback shows the first non-whitespace character of the name, upper-cased, in white on
        // a dark disc. A baseline of 234, 14 below the centre, roughly centres the 40-pixel glyph.
        paint.color = Color(0xFF141A21).toArgb()
        canvas.drawCircle(540f, 220f, 48f, paint)
        paint.color = Color.White.toArgb()
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.textSize = 40f
        canvas.drawText(displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "X", 540f, 234f, paint)
    }

    // The faint ring is drawn in both branches, over the photo edge or the disc edge.
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2.5f
    paint.color = Color(0x26141A21).toArgb()
    canvas.drawCircle(540f, 220f, 48f, paint)
    paint.style = Paint.Style.FILL

    // Alignment and color are set again because the photo branch never set them and the fallback
    // left the color white.
    paint.textAlign = Paint.Align.CENTER
    paint.color = Color(0xFF141A21).toArgb()
    paint.textSize = 42f
    canvas.drawText(name, 540f, 332f, paint)
}

/**
 * Returns the largest centred square. For example, 400 by 300 gives side 300, left 50, top 0, so
 * the result is Rect(50, 0, 350, 300).
 */
private fun centerSquareSource(bitmap: Bitmap): Rect {
    val side = minOf(bitmap.width, bitmap.height)
    val left = (bitmap.width - side) / 2
    val top = (bitmap.height - side) / 2
    return Rect(left, top, left + side, top + side)
}

/**
 * Returns the text unchanged if it fits. Otherwise it drops one character at a time from the end
 * until the prefix plus "..." fits within maxWidth. If nothing fits, end reaches 0 and only "..."
 * is returned. Each step measures the text once more, so the cost grows with the text length.
 */
private fun ellipsizeForPaint(text: String, paint: Paint, maxWidth: Float): String {
    if (paint.measureText(text) <= maxWidth) return text
    var end = text.length
    while (end > 0 && paint.measureText(text.substring(0, end) + "...") > maxWidth) {
        end--
    }
    return if (end == 0) "..." else text.substring(0, end) + "..."
}

// Accepts a plain file path, a file:// URI or any URI the content resolver can open.
private fun loadAvatarBitmap(context: Context, avatarUri: String?): Bitmap? {
    if (avatarUri.isNullOrBlank()) return null
    // The string is first tried as a literal file path; a null from decodeFile here is returned
    // without trying the other routes.
    val legacyFile = File(avatarUri)
    if (legacyFile.exists()) {
        return BitmapFactory.decodeFile(legacyFile.absolutePath)
    }
    val parsedUri = Uri.parse(avatarUri)
    if (parsedUri.scheme == "file") {
        val file = parsedUri.path?.takeIf { it.isNotBlank() }?.let(::File)
        if (file?.exists() == true) {
            return BitmapFactory.decodeFile(file.absolutePath)
        }
    }
    // A null stream, an undecodable image or any exception such as a missing or forbidden URI all
    // give null, and the header then draws the initial instead.
    return try {
        context.contentResolver.openInputStream(parsedUri)?.use(BitmapFactory::decodeStream)
    } catch (e: Exception) {
        null
    }
}

/**
 * Encodes the text at the highest error-correction level with a two-module quiet zone, then copies
 * exactly size by size cells into pixels. A true cell is black, a false cell white, stored row by
 * row at index y times size plus x; at size 500, cell (3, 2) is index 1003.
 */
private fun generateQrBitmap(data: String, size: Int): Bitmap {
    val hints = hashMapOf<EncodeHintType, Any>(
        EncodeHintType.MARGIN to 2,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
        EncodeHintType.CHARACTER_SET to "UTF-8"
    )
    val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        for (x in 0 until size) {
            pixels[y * size + x] = if (matrix[x, y]) Color.Black.toArgb() else Color.White.toArgb()
        }
    }
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, size, 0, 0, size, size)
    }
}
