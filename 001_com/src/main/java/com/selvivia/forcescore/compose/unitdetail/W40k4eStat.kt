/*
 * Private record pairing a drawable icon with label and value.
 */
package com.selvivia.forcescore.compose.unitdetail

import org.jetbrains.compose.resources.DrawableResource

private data class W40k4eStat(
    val icon: DrawableResource,
    val label: String,
    val value: String,
)
