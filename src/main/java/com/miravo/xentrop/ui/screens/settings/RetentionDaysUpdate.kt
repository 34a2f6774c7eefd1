/*
 * Policy transformation that returns the given MediaStoragePolicyState copied with keepDays set to
 * the captured day count.
 */
package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.media.MediaStoragePolicyState

class RetentionDaysUpdate(private val days: Int) : (MediaStoragePolicyState) -> MediaStoragePolicyState {
    override fun invoke(state: MediaStoragePolicyState): MediaStoragePolicyState = state.copy(keepDays = days)
}
