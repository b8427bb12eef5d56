/*
 * Ignores its argument and always returns one fixed color.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object NorwayBackgroundColor: (Int) -> Color {
    override fun invoke(p1: Int): Color {
        return Color(0xFF00205B)
    }
}
