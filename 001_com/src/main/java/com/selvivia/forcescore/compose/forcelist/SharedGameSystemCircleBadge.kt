/*
 * Draws a badge for a game system. A tint comes from the system or the theme primary, and a second
 * color is derived from that tint. FactionBadgeLayers receives both colors and renders the shape.
 * It then supplies the color and size that the game system icon inside uses.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.FactionBadgeLayers
import com.selvivia.forcescore.compose.components.FactionBadgePalette
import com.selvivia.forcescore.compose.components.LocalFactionBadgeStyle
import com.selvivia.forcescore.compose.gameSystemIconResource
import com.selvivia.forcescore.compose.tintColor
import com.selvivia.forcescore.settings.FactionBadgeStyle
import com.selvivia.forcesmodels.GameSystem
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The style defaults to LocalFactionBadgeStyle, so callers keep the surrounding badge style unless
 * they pass one. The glyph is 55% of the badge, which is 13.2 dp at the default 24 dp.
 */
@Composable
fun SharedGameSystemCircleBadge(
    gameSystem: GameSystem,
    size: Dp = 24.dp,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier,
    style: FactionBadgeStyle = LocalFactionBadgeStyle.current,
) {
    // Game systems without their own tint fall back to the theme's primary color.
    val tintColor = gameSystem.tintColor() ?: MaterialTheme.colorScheme.primary
    // The secondary color comes from FactionBadgePalette.contrastOn applied to the tint.
    val contrastColor = FactionBadgePalette.contrastOn(tintColor)

    // The glyph lambda uses the color and size supplied by FactionBadgeLayers and ignores its
    // third argument. The icon has a null content description.
    FactionBadgeLayers(
        style = style,
        primary = tintColor,
        secondary = contrastColor,
        shape = shape,
        size = size,
        glyphSize = size * 0.55f,
        glyphOffsetY = 0.dp,
        modifier = modifier,
        outlineWidth = 1.dp,
    ) { glyphColor, glyphSize, _ ->
        Icon(
            painter = painterResource(gameSystemIconRes(gameSystem)),
            contentDescription = null,
            modifier = Modifier.size(glyphSize),
            tint = glyphColor,
        )
    }
}

/**
 * Private wrapper over gameSystemIconResource that picks the drawable for the glyph painter.
 */
private fun gameSystemIconRes(gameSystem: GameSystem): DrawableResource =
    gameSystemIconResource(gameSystem)
