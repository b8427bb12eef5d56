/*
 * Returns the first shade for multiples of 5 (0, 5, 10) and the base shade for every other
 * integer.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object MoroccoBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 5 == 0 -> Color(0xFF2EB36A)
            else -> Color(0xFF1E9E5A)
        }
    }
}
