/*
 * Returns the first color for multiples of 4 (for example 0, 4 or 12) and the second for any other
 * integer.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object BrazilBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 4 == 0 -> Color(0xFFB8920A)
            else -> Color(0xFF012169)
        }
    }
}
