/*
 * Returns the content type the given function yields for the string at an index.
 */
package com.miravo.xentrop.ui.chatv2.comparison

class RichRowContentTypeSelector(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
