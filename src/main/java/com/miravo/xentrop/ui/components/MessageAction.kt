/*
 * Lists what a user can do to a message; every action is a singleton except React, which carries
 * the chosen emoji.
 */
package com.miravo.xentrop.ui.components

sealed class MessageAction {
    data object Copy : MessageAction()
    data object Reply : MessageAction()
    data object Forward : MessageAction()
    data object Edit : MessageAction()
    data object Info : MessageAction()
    data object Delete : MessageAction()
    data object DeleteForEveryone : MessageAction()
    data class React(val emoji: String) : MessageAction()
}
