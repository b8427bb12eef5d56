/*
 * Holds one statistic's label and value, with an optional icon.
 */
package com.selvivia.forcescore.compose.components

import org.jetbrains.compose.resources.DrawableResource

data class StatPillData(val icon: DrawableResource?, val label: String, val value: String)
