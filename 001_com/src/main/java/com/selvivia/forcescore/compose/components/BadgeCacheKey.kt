/*
 * Data class key, so equality and hashing compare color, icon name and pixel size together.
 */
package com.selvivia.forcescore.compose.components

internal data class BadgeCacheKey(
    val colorArgb: Int,
    val iconName: String?,
    val sizePx: Int
)
