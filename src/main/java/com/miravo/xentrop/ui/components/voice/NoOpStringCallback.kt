package com.miravo.xentrop.ui.components.voice

/** Кешований no-op: єдиний інстанс колбеку, що ігнорує рядок. */
internal object NoOpStringCallback : (String) -> Unit {
    /**
     * Discards its argument; every caller shares this single object instance.
     */
    override fun invoke(p1: String) = Unit
}
