/*
 * Holds one shared spacing value, 8 dp, for button groups.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.ui.unit.dp

val ButtonGroupSpacing = 8.dp
