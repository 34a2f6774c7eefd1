/*
 * Suspends for 600 ms and then clears the right seek-ripple flag; cancellation during the wait
 * leaves it set.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideFullScreenSeekRippleRight(seekRippleRight: MutableState<Boolean>) {
  delay(600L)
  seekRippleRight.value = false
}
