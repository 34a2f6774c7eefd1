/*
 * Draws circular profile avatars in Compose: a photo loaded through Coil when one resolves,
 * otherwise the uppercased first character of the display name on a primary-container circle. A
 * photo path that is missing, or a load that fails, falls back to the initial. The failure state
 * is remembered per imageUrl, so a new URL gets a fresh attempt. The avatar can show an online dot
 * in its bottom-end corner. Two variants wrap it: one draws a radial glow behind an initials-only
 * avatar, and one is a clickable placeholder for adding a photo.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File

/**
 * TerraAvatar - Circular avatar with initials or image
 *
 * - Falls back to the uppercased first initial
 * - Optional online indicator
 *
 * Uses Coil for profile photos when available.
 */
@Composable
fun TerraAvatar(
    displayName: String,
    modifier: Modifier = Modifier,
    size: TerraAvatarSize = TerraAvatarSize.Medium,
    imageUrl: String? = null,
    showOnlineIndicator: Boolean = false,
    isOnline: Boolean = false,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Converts the avatar's dp size to whole pixels so Coil decodes at display size, for example
    // 40.dp at density 2.0 gives 80 px; coerceAtLeast(1) keeps the request size above zero.
    val avatarPx = remember(size, density) {
        with(density) { size.size.roundToPx().coerceAtLeast(1) }
    }
    // Keyed on imageUrl so that passing a different URL resets the flag and retries loading;
    // onError below sets it, and once true the initial is shown.
    var imageLoadFailed by remember(imageUrl) { mutableStateOf(false) }

        Box(
            modifier = modifier.size(size.size),
            contentAlignment = Alignment.Center,
        ) {
            // Avatar circle
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    // Try to load image with Coil
                    // Also handle local file paths
                    val model = remember(imageUrl) {
                        // Strings starting with "/" are treated as local file paths, and a file
                        // that does not exist yields a null model so the initial shows at once;
                        // any other string goes to Coil unchanged, and a null URL stays null.
                        when {
                            imageUrl?.startsWith("/") == true -> {
                                val file = File(imageUrl)
                                if (file.exists()) file else null
                            }
                            else -> imageUrl
                        }
                    }

                    if (model != null && !imageLoadFailed) {
                        // For local files the key adds lastModified, so a file replaced at the
                        // same path gets a new key instead of a stale cached bitmap; it is
                        // remembered on imageUrl only, so the timestamp is read once per URL while
                        // composed. Remote URLs use Coil's default keys (null here).
                        val cacheKey = remember(imageUrl) {
                            if (model is File) {
                                "${model.absolutePath}:${model.lastModified()}"
                            } else {
                                null
                            }
                        }
                        // Rebuilt only when context, model, key or pixel size change, which avoids
                        // issuing a new request on every recomposition.
                        val request = remember(context, model, cacheKey, avatarPx) {
                            ImageRequest.Builder(context)
                                .data(model)
                                .size(avatarPx, avatarPx)
                                .allowHardware(true)
                                .apply {
                                    // The same key is used for the memory cache and the disk
                                    // cache, so both follow the file's modification time.
                                    if (cacheKey != null) {
                                        memoryCacheKey(cacheKey)
                                        diskCacheKey(cacheKey)
                                    }
                                }
                                .crossfade(false)
                                .build()
                        }

                        // If loading fails, onError flips imageLoadFailed, and the next
                        // recomposition takes the initials branch instead.
                        AsyncImage(
                            model = request,
                            contentDescription = "Profile photo",
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                            onError = { imageLoadFailed = true },
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Fallback to initials
                        AvatarInitial(
                            displayName = displayName,
                            size = size,
                        )
                    }
                }
            }

            // Online indicator
            if (showOnlineIndicator) {
                // This when has no else branch, so every TerraAvatarSize value must be listed; a
                // new size needs a branch here and in AvatarInitial.
                val indicatorSize = when (size) {
                    TerraAvatarSize.Small -> 10.dp
                    TerraAvatarSize.Medium -> 12.dp
                    TerraAvatarSize.Conversation -> 12.dp
                    TerraAvatarSize.Large -> 14.dp
                    TerraAvatarSize.XLarge -> 16.dp
                }

                // Offline still draws the dot, in the outline color; the dot disappears only when
                // showOnlineIndicator is false.
                val indicatorColor = if (isOnline) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outline
                }

                // Aligned to the outer Box's bottom-end corner so it overlaps the circle's edge;
                // the 2.dp surface-colored border separates the dot from the photo beneath it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(indicatorSize)
                        .clip(CircleShape)
                        .background(indicatorColor)
                        .border(
                            width = 2.dp,
                            color = MaterialTheme.colorScheme.surface,
                            shape = CircleShape,
                        ),
                )
            }
        }
}

@Composable
private fun AvatarInitial(
    displayName: String,
    size: TerraAvatarSize,
) {
    // An empty name gives "?". Char.uppercase() returns a String, which can be longer than one
    // character for some letters.
    val initial = displayName.firstOrNull()?.uppercase() ?: "?"

    // Text style grows with the avatar size so the initial stays proportionate; Medium and
    // Conversation share titleLarge.
    val textStyle = when (size) {
        TerraAvatarSize.Small -> MaterialTheme.typography.titleSmall
        TerraAvatarSize.Medium -> MaterialTheme.typography.titleLarge
        TerraAvatarSize.Conversation -> MaterialTheme.typography.titleLarge
        TerraAvatarSize.Large -> MaterialTheme.typography.headlineMedium
        TerraAvatarSize.XLarge -> MaterialTheme.typography.displaySmall
    }

    Text(
        text = initial,
        style = textStyle,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/**
 * TerraAvatarWithGlow - Avatar with a radial glow effect.
 */
@Composable
fun TerraAvatarWithGlow(
    displayName: String,
    modifier: Modifier = Modifier,
    size: TerraAvatarSize = TerraAvatarSize.XLarge,
    glowColor: Color = Ton618Glass.accentColor(),
) {
        // The glow box is 48.dp wider than the avatar, leaving a 24.dp ring on each side, and its
        // gradient fades from 25% alpha to transparent. The avatar is declared after it, so it
        // draws on top. No imageUrl is passed, so this variant always shows the initial.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            // Outer glow ring
            Box(
                modifier = Modifier
                    .size(size.size + 48.dp)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                glowColor.copy(alpha = 0.25f),
                                glowColor.copy(alpha = 0.10f),
                                glowColor.copy(alpha = 0.03f),
                                Color.Transparent,
                            ),
                        ),
                        shape = CircleShape,
                    ),
            )

            // Avatar
            TerraAvatar(
                displayName = displayName,
                size = size,
            )
        }
}

/**
 * TerraAddPhotoAvatar - Placeholder for adding profile photo
 */
@Composable
fun TerraAddPhotoAvatar(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: TerraAvatarSize = TerraAvatarSize.XLarge,
) {
    // Surface with onClick makes the whole clipped circle the touch target; the person icon is
    // half the avatar's size and tinted at 60% alpha to read as a placeholder.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(size.size)
            .clip(CircleShape),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = "Add photo",
                modifier = Modifier.size(size.size / 2),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
        }
    }
}
