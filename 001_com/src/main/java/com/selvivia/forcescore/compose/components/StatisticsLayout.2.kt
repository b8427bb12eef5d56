package com.selvivia.forcescore.compose.components

import androidx.compose.runtime.compositionLocalOf

/**
 * Composables read StatisticsLayout.Default unless an ancestor provides another layout.
 */
val LocalStatisticsLayout = compositionLocalOf { StatisticsLayout.Default }
