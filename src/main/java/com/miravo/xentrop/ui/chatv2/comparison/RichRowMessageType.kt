/*
 * Gives the same content type, the string "msg", for every input.
 */
package com.miravo.xentrop.ui.chatv2.comparison

internal object RichRowMessageType : (String) -> Any? {
    override fun invoke(text: String): Any? = "msg"
}
