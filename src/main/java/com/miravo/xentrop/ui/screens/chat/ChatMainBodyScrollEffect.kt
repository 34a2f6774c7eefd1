/*
 * Effect body for a DisposableEffect that does nothing on entry and, on disposal, sets
 * ChatScrollRuntime to inactive, so a scroll flag left true does not outlive the effect.
 */
package com.miravo.xentrop.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.miravo.xentrop.ui.components.ChatScrollRuntime

internal object ChatMainBodyScrollEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {
                ChatScrollRuntime.setScrollActive(false)
            }
        }
}
