/*
 * Three colors: the test for 7 runs before the test for 4, so 28 takes the first, and everything
 * else gets white.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object USABackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 7 == 0 -> Color(0xFF8FB0FF)
            it % 4 == 0 -> Color(0xFFD7263D)
            else -> Color.White
        }
    }
}
