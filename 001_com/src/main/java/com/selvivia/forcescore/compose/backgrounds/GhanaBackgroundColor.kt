/*
 * Chooses among three colors: multiples of 7 come first, then multiples of 4, then the default, so
 * 28 gets the first.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object GhanaBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 7 == 0 -> Color(0xFFCE1126)
            it % 4 == 0 -> Color(0xFFC99700)
            else -> Color(0xFF16201A)
        }
    }
}
