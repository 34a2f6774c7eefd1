package com.miravo.xentrop.ui.screens.onboarding

import androidx.compose.runtime.MutableState

/**
 * The skip-backup warning flag in the form the step callbacks and dialog buttons take it, for a
 * host that keeps the flag itself: writing true calls onShow and writing false calls onHide. Reads
 * give the last value written through this flag.
 */
internal class SkipBackupWarningFlag(
    private val onShow: () -> Unit,
    private val onHide: () -> Unit
) : MutableState<Boolean> {
    private var written = false

    override var value: Boolean
        get() = written
        set(shown) {
            written = shown
            if (shown) onShow() else onHide()
        }

    override fun component1(): Boolean = value

    override fun component2(): (Boolean) -> Unit = { value = it }
}
