/*
 * Chooses among three colors by divisibility, testing 7 first and then 4.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object DRCongoBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            // Because this test comes first, 0 and 28 get this color rather than the one for
            // multiples of 4.
            it % 7 == 0 -> Color(0xFFCE1021)
            it % 4 == 0 -> Color(0xFFC9A100)
            else -> Color(0xFF1683E0)
        }
    }
}
