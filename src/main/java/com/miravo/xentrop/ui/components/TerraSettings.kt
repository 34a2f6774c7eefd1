/*
 * Builds the pieces of a settings screen: a page frame, titled card sections, and two kinds of
 * rows that go inside those sections. TerraSettingsScaffold gives a fixed title row over one
 * scrolling column. Sections are placed in that column, and rows are placed in a section's card.
 * Both row kinds hand off to the private SettingsRow, which lays out the icon tile and texts and
 * leaves a trailing slot for a chevron or a switch. A contentAlpha passed down to SettingsRow dims
 * the tile, icon and texts together when a switch row is disabled.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Page frame shared by the settings-style screens: a title row with an optional back arrow over a
 * scrolling column. A null [onBack] hides the arrow, e.g. when the page is a root tab.
 */
@Composable
fun TerraSettingsScaffold(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The background is applied before statusBarsPadding, so it fills behind the status bar while
    // the title row starts below it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
    ) {
        // The inset is narrower when there is a back arrow, because IconButton already adds room
        // around the icon; without the arrow the title gets a 20dp inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = if (onBack != null) 4.dp else 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
                // A 4dp gap separates the arrow button from the title.
                Spacer(Modifier.width(4.dp))
            }
            // The row height is fixed at 56dp, so long titles are held to one line and end in an
            // ellipsis.
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                letterSpacing = Ton618Typography.trackingTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The page scrolls as one column, so sections need no scrolling of their own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            content = content
        )
    }
}

/**
 * A titled group of settings rows on one glass card. The title is shown upper-cased above the
 * card, so "Quick Actions" and "QUICK ACTIONS" look the same.
 */
@Composable
fun TerraSettingsSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // On dark the card is 4% white over the page and the rim is 7% white. On light the card is
    // solid white with a 6% black rim.
    val isDark = isXentropInDarkTheme()
    val cardColor = if (isDark) Color.White.copy(alpha = 0.04f) else Color.White
    val rimColor = if (isDark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.06f)
    // Each section pads 8dp above and below, so two stacked sections sit 16dp apart, which matches
    // the 16dp side inset.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Kotlin's uppercase() does not depend on the device locale, so the label looks the same
        // in every language setting.
        Text(
            text = title.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = Ton618Typography.trackingWide,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
        // The clip uses the same 16dp shape as the border, so row backgrounds and click ripples
        // stay inside the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(cardColor)
                .border(0.5.dp, rimColor, RoundedCornerShape(16.dp)),
            content = content
        )
    }
}

/**
 * One tappable settings row: a tinted icon tile, title and subtitle, and a trailing chevron unless
 * [showChevron] is false (for rows that act in place rather than open a page).
 */
@Composable
fun TerraSettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = MaterialTheme.colorScheme.primary,
    showChevron: Boolean = true
) {
    // The click is added to the caller's modifier before SettingsRow applies its padding, so the
    // touch area and ripple cover the full row, including its padding.
    SettingsRow(
        icon = icon,
        iconTint = iconTint,
        title = title,
        subtitle = subtitle,
        modifier = modifier.clickable(onClick = onClick)
    ) {
        // When showChevron is false the trailing slot stays empty, and the text column takes the
        // freed width.
        if (showChevron) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * A settings row with a trailing [TerraSwitch]. The whole row toggles, and a disabled row ignores
 * taps on both the row and the switch.
 */
@Composable
fun TerraSettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // A row tap sends !checked through the same callback the switch uses. The caller owns the
    // state, so nothing visibly changes until the caller passes a new checked value.
    SettingsRow(
        icon = icon,
        iconTint = MaterialTheme.colorScheme.primary,
        title = title,
        subtitle = subtitle,
        modifier = modifier
            .clickable(enabled = enabled) { onCheckedChange(!checked) },
        contentAlpha = if (enabled) 1f else 0.5f
    ) {
        // The switch reports its own value change straight to the caller, so tapping the switch
        // and tapping the row end in one callback.
        TerraSwitch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Shared layout for both row kinds: a 34dp icon tile, then a text column that takes the spare
 * width, then the trailing slot. contentAlpha scales every color except what the trailing slot
 * draws.
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String?,
    modifier: Modifier,
    contentAlpha: Float = 1f,
    trailing: @Composable () -> Unit
) {
    // Padding is added after the caller's modifier, so the caller's click area is the outer,
    // padded row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The tile tint is 12% of iconTint times contentAlpha; for a disabled switch row, 0.12 ×
        // 0.5 gives 6%.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(iconTint.copy(alpha = 0.12f * contentAlpha)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconTint.copy(alpha = contentAlpha),
                modifier = Modifier.size(19.dp)
            )
        }
        // weight(1f) pushes the trailing content to the row's end. A long title is cut to one line
        // and a subtitle to two.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // null and "" both skip the subtitle, so the row shows the title alone with no empty
            // line; the check also lets subtitle be used as non-null below.
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Trailing content is drawn last and takes no contentAlpha, so dimming it is left to the
        // trailing composable itself.
        trailing()
    }
}
