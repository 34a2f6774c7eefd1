/*
 * Holds ready-made composable lambdas for the profile screen: an edit icon, a copy icon and the
 * content of a verify-contact button. Each lambda is created once, when the object is initialised,
 * so every caller shares the same instance rather than building a new one on each composition.
 * @JvmField exposes each lambda as a plain static field.
 */
package com.miravo.xentrop.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsProfileScreen {
    /**
     * With 10dp of padding on every side of the 18dp glyph, the icon occupies 38dp and is tinted
     * at 60% of onSurface.
     */
    @JvmField
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = "Edit",
            modifier = Modifier.padding(10.dp).size(18.dp),
            tint = MaterialTheme.colorScheme.onSurface.copy(0.6f)
        )
    }
    @JvmField
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.4f)
        )
    }
    /**
     * Receives RowScope, so it fills a row-based slot such as a button's content: the icon, an 8dp
     * gap, then the label.
     */
    @JvmField
    internal val verifyContactButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.VerifiedUser,
            contentDescription = "Verify",
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Verify Contact")
    }
}
