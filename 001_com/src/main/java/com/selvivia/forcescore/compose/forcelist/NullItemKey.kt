package com.selvivia.forcescore.compose.forcelist

/** Default item key / content type for lazy `items`: always null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, so the lazy list uses its own default for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
