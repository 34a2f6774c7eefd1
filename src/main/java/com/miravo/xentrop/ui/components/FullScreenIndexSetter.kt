/*
 * Builds a callback that writes a captured index into shared Compose int state.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.MutableIntState

internal fun fullScreenIndexSetter(index: Int, fullScreenIndexState: MutableIntState): () -> Unit {
    return { fullScreenIndexState.intValue = index }
}
