/*
 * Alternates two colors by parity: even integers, including 0 and negative evens, get the first,
 * and odd ones get the second.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.ui.graphics.Color

object PanamaBackgroundColor: (Int) -> Color {
    override fun invoke(it: Int): Color {
        return when {
            it % 2 == 0 -> Color(0xFF005293)
            else -> Color(0xFFDA121A)
        }
    }
}
