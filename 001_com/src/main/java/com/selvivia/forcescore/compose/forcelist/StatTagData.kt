/*
 * Pairs a stat tag's icon with its text value, and equality compares both fields.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.utils.ForcesIcon

data class StatTagData(
    val icon: ForcesIcon,
    val value: String,
)
