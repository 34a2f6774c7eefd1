package com.miravo.xentrop.ui.components

/** Body and metadata alpha while the chat list is scrolling. */
internal object ChatScrollPhase {
    /**
     * Both values are 1.0, so scrolling leaves body and metadata fully opaque.
     */
    const val BodyAlphaScrolling = 1.0f
    const val MetaAlphaScrolling = 1.0f
}
