/*
 * Takes a flag and a string and does nothing with either.
 */
package com.miravo.xentrop.ui.chatv2.comparison

internal object NoOpFlagStringConsumer : (Boolean, String) -> Unit {
    override fun invoke(flag: Boolean, text: String) = Unit
}
