/*
 * Immutable extra font settings for a theme: linkFontFamily and linkFontSize default to null,
 * notesMonospaced defaults to true and monospaced defaults to false.
 */
package com.selvivia.forcescore.compose.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontFamily

@Immutable
data class ForcesExtendedFontInfo(
    val notesMonospaced: Boolean = true,
    val monospaced: Boolean = false,
    val linkFontFamily: FontFamily? = null,
    val linkFontSize: Float? = null,
    val linkAllCaps: Boolean = false,
    val showW40k11eFooter: Boolean = false
)
