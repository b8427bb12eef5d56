/*
 * Turns a lazy-list index into the key of the item at that index.
 */
package com.selvivia.forcescore.compose.games.scoring

internal class SourcePickerItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
