/*
 * Fixed avatar sizes in dp, ranging from Small at 36 to XLarge at 96.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class TerraAvatarSize(val size: Dp) {
    Small(36.dp),
    Medium(48.dp),
    Conversation(52.dp),
    Large(64.dp),
    XLarge(96.dp)
}
