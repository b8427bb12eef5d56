/*
 * Turns a lazy-list index into the content type of that item, which may be null.
 */
package com.selvivia.forcescore.compose.games.scoring

internal class SourcePickerItemType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
