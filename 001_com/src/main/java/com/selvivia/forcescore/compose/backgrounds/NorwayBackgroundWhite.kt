/*
 * Ignores its argument and always returns white.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object NorwayBackgroundWhite: (Int) -> Color {
    override fun invoke(p1: Int): Color {
        return Color.White
    }
}
