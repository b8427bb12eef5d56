/*
 * Maps a list index to the key of that entry.
 */
package com.selvivia.forcescore.compose.forcelist

class ItemKeyAtAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw from items[index].
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
