/*
 * Function object that maps a message UI model to its id string.
 */
package com.miravo.xentrop.ui.screens.chat

internal object MessageIdSelector : (MessageUiModel) -> String {
    override fun invoke(it: MessageUiModel): String = it.id
}
