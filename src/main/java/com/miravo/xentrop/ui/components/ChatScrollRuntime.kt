/*
 * Holds one process-wide scroll-active flag, starting false, that collectors read as a StateFlow
 * and that only setScrollActive writes.
 */
package com.miravo.xentrop.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object ChatScrollRuntime {
    private val _isScrollActive = MutableStateFlow(false)
    val isScrollActive: StateFlow<Boolean> = _isScrollActive.asStateFlow()

    fun setScrollActive(active: Boolean) {
        if (_isScrollActive.value != active) {
            _isScrollActive.value = active
        }
    }
}
