/*
 * Maps a list index to the content type of that entry.
 */
package com.selvivia.forcescore.compose.forcelist

class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw from items[index].
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
