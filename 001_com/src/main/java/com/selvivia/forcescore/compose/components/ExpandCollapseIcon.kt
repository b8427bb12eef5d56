/*
 * Renders a right-pointing chevron whose rotation follows isExpanded through an animated angle.
 * That angle drives a rotate modifier, and the accessibility label switches between the two given
 * descriptions.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_chevron_right_24

import org.jetbrains.compose.resources.painterResource

/**
 * Animated chevron that rotates 90° when expanded.
 */
@Composable
fun ExpandCollapseIcon(
    isExpanded: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    tint: Color = LocalContentColor.current,
    expandedContentDescription: String? = "Collapse",
    collapsedContentDescription: String? = "Expand"
) {
    // The angle eases toward its new target each time isExpanded flips. A toggle mid-animation
    // continues from the current angle instead of snapping.
    val rotation by animateFloatAsState(
        targetValue = if (isExpanded) 90f else 0f,
        label = "chevron_rotation"
    )

    // Rotate is applied after size. The chevron turns clockwise about its center without changing
    // layout bounds, so 90° makes it point down.
    Icon(
        painter = painterResource(Res.drawable.symbol_chevron_right_24),
        contentDescription = if (isExpanded) expandedContentDescription else collapsedContentDescription,
        modifier = modifier
            .size(size)
            .rotate(rotation),
        tint = tint
    )
}
