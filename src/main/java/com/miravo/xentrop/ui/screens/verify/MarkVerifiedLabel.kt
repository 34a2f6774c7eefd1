/*
 * Supplies the row content for the mark-verified button: fixed text using the screen's body title
 * weight and widened letter spacing, with each read of the getter building a new lambda.
 */
package com.miravo.xentrop.ui.screens.verify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val markVerifiedLabel: @Composable RowScope.() -> Unit
    get() = {
        Text(
            "Mark as Verified",
            fontWeight = verifyBodyTitleWeight(),
            letterSpacing = 0.5.sp
        )
    }
