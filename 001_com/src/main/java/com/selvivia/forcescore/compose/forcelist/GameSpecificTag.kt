/*
 * Data class pairing a ForcesIcon with a name; equality compares both.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.utils.ForcesIcon

data class GameSpecificTag(
    val icon: ForcesIcon,
    val name: String
)
