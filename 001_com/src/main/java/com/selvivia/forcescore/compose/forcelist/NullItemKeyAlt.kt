package com.selvivia.forcescore.compose.forcelist

/** Default item key / content type for lazy `items`: always null. */
object NullItemKeyAlt : (Any?) -> Any? {
    /**
     * Returns null for every item, leaving the lazy list's default in place.
     */
    override fun invoke(item: Any?): Any? = null
}
