package com.selvivia.forcescore.compose.forcelist

/**
 * Default content-type lambda used by itemsIndexed.
 * Always returns null.
 */
class ItemsIndexedContentType(private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws IndexOutOfBoundsException here, and the element
        // itself is discarded.
        items[index]
        return null
    }
}
