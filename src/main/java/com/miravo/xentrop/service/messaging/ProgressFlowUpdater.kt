/*
 * Publishes download progress to a state flow, raising any value below 0.04 to 0.04, so 0.0 shows
 * as 0.04.
 */
package com.miravo.xentrop.service.messaging

import kotlinx.coroutines.flow.MutableStateFlow

internal class ProgressFlowUpdater(
    private val progressFlow: MutableStateFlow<Float>
) : (Float) -> Unit {
    override fun invoke(raw: Float) {
        progressFlow.value = raw.coerceAtLeast(0.04f)
    }
}
