/*
 * Extra theme colors with defaults; notes and customNames stay null unless a caller sets them.
 */
package com.selvivia.forcescore.compose.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class ForcesExtendedColors(
    val neutral: Color = Color.Gray,
    val link: Color = Color(0xFF6699CC),
    val notes: Color? = null,
    val customNames: Color? = null
)
