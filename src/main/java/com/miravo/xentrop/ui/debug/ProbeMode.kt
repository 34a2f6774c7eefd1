/*
 * Lists four named debug probe modes, with no data or behavior of their own.
 */
package com.miravo.xentrop.ui.debug

enum class ProbeMode {
    PlainCenter,
    ReverseLazyOnly,
    ColumnWeightPlusLazy,
    NestedMaterialScaffold,
}
