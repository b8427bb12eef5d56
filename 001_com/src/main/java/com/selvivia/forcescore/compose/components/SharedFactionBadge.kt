package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.armyIconPainterFor
import com.selvivia.forcescore.settings.FactionBadgeStyle

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.gs_shield

import org.jetbrains.compose.resources.painterResource

/**
 * Composable faction badge: the faction's army icon (or a generic shield)
 * drawn inside the badge layers.
 *
 * [style] defaults to [LocalFactionBadgeStyle.current], but callers can
 * override it per call site.
 */
@Composable
fun SharedFactionBadge(
    color: Color,
    iconName: String?,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    size: Dp = 28.dp,
    borderWidth: Dp = 1.dp,
    secondaryColor: Color? = null,
    style: FactionBadgeStyle? = LocalFactionBadgeStyle.current
) {
    // An explicit secondaryColor wins. Otherwise the palette entry for iconName is used, and only
    // when that is null is a color derived from the primary color.
    val resolvedSecondary = secondaryColor
        ?: FactionBadgePalette.secondaryFor(iconName)
        ?: FactionBadgePalette.contrastOn(color)

    // Resolved before the layers because glyphOffsetY depends on whether an army icon exists. It
    // is null for a null iconName or when no painter is found. At the default 28.dp the inner area
    // is 19.dp and the nudge is 2.5.dp.
    val armyPainter = iconName?.let { armyIconPainterFor(it) }

    // The inner area is 19/28 of the container; army icons are nudged down
    // by 2.5/28 of the container, the fallback shield is not.
    FactionBadgeLayers(
        style = style ?: FactionBadgeStyle.FollowsTheme,
        primary = color,
        secondary = resolvedSecondary,
        shape = shape,
        size = size,
        glyphSize = size * 19f / 28f,
        glyphOffsetY = if (armyPainter != null) size * 2.5f / 28f else 0.dp,
        modifier = modifier,
        outlineWidth = borderWidth
    ) { glyphColor, glyphSize, glyphOffsetY ->
        // Falls back to the generic shield when there is no army icon.
        val painter = armyPainter ?: painterResource(Res.drawable.gs_shield)
        // A null contentDescription makes the glyph decorative, so screen readers skip it.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.glyphPlacement(glyphSize, glyphOffsetY),
            tint = glyphColor
        )
    }
}
