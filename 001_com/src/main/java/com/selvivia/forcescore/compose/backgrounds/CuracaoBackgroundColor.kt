/*
 * Returns the first color when the integer is a multiple of 4 (0, 4, 8), and otherwise the second.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object CuracaoBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 4 == 0 -> Color(0xFFC9A100)
            else -> Color(0xFF002B7F)
        }
    }
}
