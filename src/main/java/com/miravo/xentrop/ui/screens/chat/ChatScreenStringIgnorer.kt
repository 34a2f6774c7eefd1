/*
 * A single-String callback that discards its argument, used wherever a no-op handler fits.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatScreenStringIgnorer : Function1<String, Unit> {
    override fun invoke(it: String) { /* ignored */ }
}
