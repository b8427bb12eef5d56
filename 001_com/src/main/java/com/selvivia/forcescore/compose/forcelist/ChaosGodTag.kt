/*
 * Named tag with icon; color(isDark) returns darkColor when true, else lightColor.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.utils.ForcesIcon

data class ChaosGodTag(
    val name: String,
    val icon: ForcesIcon,
    val lightColor: Long,
    val darkColor: Long,
) {
    fun color(isDark: Boolean) = if (isDark) darkColor else lightColor
}
