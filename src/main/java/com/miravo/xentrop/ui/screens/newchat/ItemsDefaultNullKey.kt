package com.miravo.xentrop.ui.screens.newchat

/**
 * Default contentType for LazyListScope.items(): every item gets a null content type.
 */
object ItemsDefaultNullKey : Function1<Any?, Any?> {
    /**
     * Returning null for every item puts all items in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
