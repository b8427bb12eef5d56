/*
 * Multiples of 4 (0, 4, 8) get the first color, and every other integer gets the second.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object NewZealandBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 4 == 0 -> Color(0xFF00247D)
            else -> Color(0xFFCC142B)
        }
    }
}
