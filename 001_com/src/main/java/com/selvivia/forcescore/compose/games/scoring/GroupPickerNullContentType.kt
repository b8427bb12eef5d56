/*
 * A content-type function that returns null for any item it gets.
 */
package com.selvivia.forcescore.compose.games.scoring

internal object GroupPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing?  = null
}
