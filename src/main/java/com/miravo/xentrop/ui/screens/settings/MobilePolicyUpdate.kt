/*
 * Policy transformation that returns the given MediaStoragePolicyState copied with
 * autoDownloadMobile set to the captured flag.
 */
package com.miravo.xentrop.ui.screens.settings

import com.miravo.xentrop.service.media.MediaStoragePolicyState

class MobilePolicyUpdate(private val enabled: Boolean) : (MediaStoragePolicyState) -> MediaStoragePolicyState {
    override fun invoke(state: MediaStoragePolicyState): MediaStoragePolicyState = state.copy(autoDownloadMobile = enabled)
}
