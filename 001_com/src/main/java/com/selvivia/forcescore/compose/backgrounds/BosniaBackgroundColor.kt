/*
 * Picks one of two colors: multiples of 3, such as 0, 3 or 9, get the first, and all others get
 * the second.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object BosniaBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 3 == 0 -> Color(0xFFC9A100)
            else -> Color(0xFF002395)
        }
    }
}
