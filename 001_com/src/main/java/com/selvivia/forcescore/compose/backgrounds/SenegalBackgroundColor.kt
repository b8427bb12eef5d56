/*
 * Three colors by divisibility: multiples of 7 come first, then multiples of 4, so 28 and 0 take
 * the first.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object SenegalBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 7 == 0 -> Color(0xFFE31B23)
            it % 4 == 0 -> Color(0xFFC9A100)
            else -> Color(0xFF00853F)
        }
    }
}
