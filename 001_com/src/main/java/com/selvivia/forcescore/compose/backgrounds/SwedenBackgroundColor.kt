/*
 * Returns one fixed color regardless of the integer passed in.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object SwedenBackgroundColor: (Int) -> Color {
    override fun invoke(p1: Int): Color {
        return Color(0xFFFECC00)
    }
}
