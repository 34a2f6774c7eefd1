/*
 * Shows a short toast saying whether clearing chat data succeeded, as a callback that takes the
 * success flag.
 */
package com.miravo.xentrop.ui.screens.settings

import android.content.Context
import android.widget.Toast

internal class ClearAllResultToast(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(cleared: Boolean) {
        Toast.makeText(context, if (cleared) "Chat data cleared" else "Clear failed", Toast.LENGTH_SHORT).show()
    }
}
