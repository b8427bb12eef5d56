/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package com.selvivia.forcescore.compose.onboarding

object GameSystemPickerNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
