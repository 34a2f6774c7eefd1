/*
 * A two-argument callback that discards its Boolean and String, used as a no-op.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatScreenPairIgnorer : Function2<Boolean, String, Unit> {
    override fun invoke(flag: Boolean, label: String) { /* ignored */ }
}
