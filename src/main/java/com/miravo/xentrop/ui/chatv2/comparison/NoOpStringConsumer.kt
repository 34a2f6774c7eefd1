/*
 * Takes a string and does nothing with it, returning Unit.
 */
package com.miravo.xentrop.ui.chatv2.comparison

internal object NoOpStringConsumer : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
