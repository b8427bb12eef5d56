package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A HorizontalDivider with default thickness, a faded outline color and
 * configurable start padding.
 *
 * @param start Start padding in DP. Default: 16.dp
 * @param modifier Compose modifier applied to the divider
 */
@Composable
fun SharedThemedDivider(
    start: Dp = 16.dp,
    modifier: Modifier = Modifier
) {
    // Padding is on the start side only, so the line is inset there and runs to the end edge. The
    // 0.25 alpha fades the outline color.
    HorizontalDivider(
        modifier = modifier.padding(start = start),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}
