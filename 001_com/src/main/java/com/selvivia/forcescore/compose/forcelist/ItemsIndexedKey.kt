package com.selvivia.forcescore.compose.forcelist

/**
 * Key lambda used by itemsIndexed.
 * Delegates to [key] with [items][index] as the item argument.
 */
class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
