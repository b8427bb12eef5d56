/*
 * Even integers get the first color, and odd ones, including negative odd values, get the second.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object ParaguayBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 2 == 0 -> Color(0xFFD52B1E)
            else -> Color(0xFF0038A8)
        }
    }
}
