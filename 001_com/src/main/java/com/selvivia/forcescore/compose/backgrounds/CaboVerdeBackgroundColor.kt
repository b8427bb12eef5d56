/*
 * Chooses among three colors by divisibility, testing 7 first and then 4.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object CaboVerdeBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            // Because this test comes first, 28 and 0, which are divisible by both 7 and 4, get
            // this color.
            it % 7 == 0 -> Color(0xFFCF2027)
            it % 4 == 0 -> Color(0xFFC9A100)
            else -> Color(0xFF003893)
        }
    }
}
