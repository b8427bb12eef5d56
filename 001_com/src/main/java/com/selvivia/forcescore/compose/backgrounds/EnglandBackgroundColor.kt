/*
 * Returns the same color for every integer and ignores the argument.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object EnglandBackgroundColor: (Int) -> Color {
    override fun invoke(p1: Int): Color {
        return Color(0xFFCE1124)
    }
}
