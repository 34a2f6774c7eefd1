/*
 * Holds a composable lambda that renders ChatV2Screen with the Medium fake load profile and frame
 * metrics shown.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.runtime.Composable
import com.miravo.xentrop.ui.chatv2.ChatV2Screen
import com.miravo.xentrop.ui.chatv2.data.FakeLoadProfile

internal val chatV2BenchContent = @Composable {
    ChatV2Screen(fakeProfile = FakeLoadProfile.Medium, showFrameMetrics = true)
}
