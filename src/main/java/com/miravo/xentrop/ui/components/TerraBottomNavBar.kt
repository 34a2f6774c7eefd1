/*
 * Draws a themed bottom navigation bar for the entries in bottomNavItems, marks the entry whose
 * route equals currentRoute as selected, and reports taps through onNavigate. TerraBottomNavBar
 * works out its colors from the dark-theme flag, then gives each entry an equal-width tap area
 * that holds either a vector icon or the user's avatar. The avatar loads through Coil from a local
 * absolute path or another model string, and shows an initial letter when there is no model or the
 * load fails. Tints are computed once in the bar and passed down, so icon and avatar entries share
 * the same selected and unselected colors.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.io.File

/**
 * The order of this list is the left-to-right order of the bar, and each entry gets an equal share
 * of the width because every slot uses weight 1.
 */
val bottomNavItems = listOf(
    BottomNavItem.Chats,
    BottomNavItem.Calls,
    BottomNavItem.You
)

@Composable
fun TerraBottomNavBar(
    currentRoute: String?,
    onNavigate: (BottomNavItem) -> Unit,
    modifier: Modifier = Modifier,
    userAvatarUrl: String? = null,
    userDisplayName: String = ""
) {
    val dark = isXentropInDarkTheme()
    val navBg = if (dark) Color.Black else Color(0xFFD7DEE7)
    // The divider is white at 12% alpha on the black background and gray-blue at 42% alpha on the
    // light one, so it stays a faint line in both themes.
    val divider = (if (dark) Color.White else Color(0xFF9DA9B5)).copy(if (dark) 0.12f else 0.42f)
    val selectedColor = if (dark) Color.White.copy(alpha = 0.92f) else Color(0xFF141A21)
    val unselectedColor = (if (dark) Color.White else Color(0xFF65717D)).copy(alpha = if (dark) 0.30f else 0.72f)
    // background comes before navigationBarsPadding, so the bar color also fills the inset behind
    // the system navigation bar while the items sit above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(navBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(divider)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            bottomNavItems.forEach { item ->
                val isSelected = currentRoute == item.route
                // Each entry keeps its own remembered interaction source, and indication = null
                // below means a tap shows no ripple or highlight.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) { onNavigate(item) },
                    contentAlignment = Alignment.Center
                ) {
                    // An avatar entry ignores its icon fields and draws the user's picture or
                    // initial, which is the only place userAvatarUrl and userDisplayName are used.
                    if (item.isAvatar) {
                        AvatarNavIcon(
                            isSelected = isSelected,
                            selectedColor = selectedColor,
                            unselectedColor = unselectedColor,
                            avatarUrl = userAvatarUrl,
                            displayName = userDisplayName
                        )
                    } else {
                        IconNavItem(
                            item = item,
                            isSelected = isSelected,
                            selectedColor = selectedColor,
                            unselectedColor = unselectedColor
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun IconNavItem(
    item: BottomNavItem,
    isSelected: Boolean,
    selectedColor: Color,
    unselectedColor: Color
) {
    // Both the icon variant and its tint switch on the same isSelected flag, so a selected entry
    // gets the filled look and the strong color together.
    val icon = if (isSelected) item.selectedIcon else item.unselectedIcon
    val tint = if (isSelected) selectedColor else unselectedColor
    Box(
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = item.title,
            modifier = Modifier.size(23.dp),
            tint = tint
        )
    }
}

@Composable
private fun AvatarNavIcon(
    isSelected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    avatarUrl: String?,
    displayName: String
) {
    val context = LocalContext.current
    val dark = isXentropInDarkTheme()
    val tint = if (isSelected) selectedColor else unselectedColor
    // A selected avatar's ring is its tint at 72% alpha, and an unselected one gets a faint
    // outline that depends on the theme.
    val borderColor = if (isSelected) tint.copy(alpha = 0.72f) else if (dark) Color.White.copy(alpha = 0.18f) else Color(0xFF7E8A96).copy(alpha = 0.42f)
    // The flag is keyed on avatarUrl, so a new URL starts again at false and gets a fresh load
    // attempt after an earlier failure.
    var avatarImageFailed by remember(avatarUrl) { mutableStateOf(false) }
    // Absolute paths are loaded as a File so Coil reads them from disk; a missing file yields no image.
    val imageModel = remember(avatarUrl) {
        when {
            avatarUrl == null -> null
            // The exists check runs only when avatarUrl changes, because the value is remembered,
            // so a file that appears later at the same path is not picked up until the URL
            // changes.
            avatarUrl.startsWith("/") -> File(avatarUrl).takeIf { it.exists() }
            else -> avatarUrl
        }
    }
    // Cache key includes the modification time so a replaced file is reloaded.
    val avatarMemoryKey = remember(avatarUrl) {
        (imageModel as? File)?.let { "${it.absolutePath}:${it.lastModified()}" }
    }
    // The 28dp outer circle carries the 0.8dp border and holds a 25dp image, which leaves a small
    // gap between the ring and the picture.
    Box(
        modifier = Modifier
            .size(28.dp)
            .border(0.8.dp, borderColor, CircleShape)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // onError sets avatarImageFailed, which recomposes into the initial-letter branch, and it
        // stays there until avatarUrl changes.
        if (imageModel != null && !avatarImageFailed) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(imageModel)
                    .apply {
                        // Only File models get explicit cache keys, and URL strings keep Coil's
                        // default keys, which are derived from the data.
                        if (avatarMemoryKey != null) {
                            memoryCacheKey(avatarMemoryKey)
                            diskCacheKey(avatarMemoryKey)
                        }
                    }
                    .crossfade(true)
                    .build(),
                contentDescription = "Profile",
                modifier = Modifier
                    .size(25.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
                onError = { avatarImageFailed = true }
            )
        } else {
            // The fallback disc uses the unselected color at 22% alpha when selected and 15%
            // otherwise.
            Surface(
                modifier = Modifier.size(25.dp),
                shape = CircleShape,
                color = unselectedColor.copy(alpha = if (isSelected) 0.22f else 0.15f)
            ) {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // This takes the first character and uppercases it, so "zeta" shows "Z", and
                    // an empty displayName, which is the default, shows "?".
                    Text(
                        text = displayName.firstOrNull()?.toString()?.uppercase() ?: "?",
                        color = if (isSelected) selectedColor.copy(alpha = 0.92f) else unselectedColor,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }
        }
    }
}
