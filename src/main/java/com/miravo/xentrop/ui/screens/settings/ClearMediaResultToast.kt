/*
 * Shows a short toast saying whether the media cleanup succeeded, as a callback that takes the
 * success flag.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import android.widget.Toast

internal class ClearMediaResultToast(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(cleaned: Boolean) {
        Toast.makeText(context, if (cleaned) "Storage cleaned" else "Cleanup failed", Toast.LENGTH_SHORT).show()
    }
}
