/*
 * Picks one of two colors for an integer: multiples of 4, such as 0, 8 or -4, get the first.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object AustraliaBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 4 == 0 -> Color(0xFFB8860B)
            else -> Color(0xFF00843D)
        }
    }
}
