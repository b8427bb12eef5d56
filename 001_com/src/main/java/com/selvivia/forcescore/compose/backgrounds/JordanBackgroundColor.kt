/*
 * Three-way color choice in which multiples of 7 take priority over multiples of 3, so 0 and 21
 * get the first color.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object JordanBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 7 == 0 -> Color(0xFF2B2B2B)
            it % 3 == 0 -> Color(0xFF007A3D)
            else -> Color(0xFFCE1126)
        }
    }
}
