/*
 * A cold flow that re-collects the source on each collection and emits the function's result for
 * every value.
 */
package com.miravo.xentrop.ui.screens.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiSelectMappedFlow<T, R>(private val source: Flow<T>, private val callee: (T) -> R) :
    Flow<R>  {
    override suspend fun collect(collector: FlowCollector<R>) {
        source.collect { value -> collector.emit(callee(value)) }
    }
}
