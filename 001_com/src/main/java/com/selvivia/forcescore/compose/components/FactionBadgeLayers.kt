package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.settings.FactionBadgeStyle

/**
 * Composition local carrying the user-selected badge style down to the badge
 * composable. Defaults to [FactionBadgeStyle.default] for any usage that has no
 * provider above it.
 */
val LocalFactionBadgeStyle = compositionLocalOf { FactionBadgeStyle.default }

/**
 * Draws the badge surface **layers** for the given [style]: a sized, clipped background field
 * of the chosen mode, an optional border or ring, and the [glyph] centered on top.
 * The passed [modifier] is extended with the size, clip, background and border of the badge.
 *
 * @param style which treatment to render (from the user setting).
 * @param primary the badge's MAIN color.
 * @param secondary the badge's SECONDARY color — border and glyph for two-tone, glyph tint input
 *   for tinted, fill for inverted, and the outer ring for halo. Ignored by the theme follower.
 * @param shape the outline the badge is clipped to (unchanged per style).
 * @param size outer badge diameter; [glyphSize] is the already-computed glyph size.
 * @param gapColor the channel between the Halo ring and its inner disc.
 * @param outlineWidth stroke width for the Tinted mode's outline; 0.dp draws no stroke.
 * @param glyph draws the shape glyph at a given size/offset in the supplied color.
 */
@Composable
fun FactionBadgeLayers(
    style: FactionBadgeStyle,
    primary: Color,
    secondary: Color,
    shape: Shape,
    size: Dp,
    glyphSize: Dp,
    glyphOffsetY: Dp,
    modifier: Modifier = Modifier,
    gapColor: Color = MaterialTheme.colorScheme.surface,
    outlineWidth: Dp = 0.dp,
    glyph: @Composable (Color, Dp, Dp) -> Unit,
) {
    when (style) {
        FactionBadgeStyle.FollowsTheme -> {
            // THEME FOLLOWER: the badge's colors come entirely from the active color scheme's
            // tonal roles; primary/secondary are not used here.
            val scheme = MaterialTheme.colorScheme
            Box(
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .background(scheme.primaryContainer, shape)
                    // Rim scales with the badge but never drops below 1dp.
                    .border(maxOf(1.dp, size * 0.06f), scheme.primary, shape),
                contentAlignment = Alignment.Center,
            ) {
                // onPrimaryContainer is the scheme's content color for the primaryContainer field.
                glyph(scheme.onPrimaryContainer, glyphSize, glyphOffsetY)
            }
        }

        FactionBadgeStyle.Tinted -> {
            Box(
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .background(FactionBadgePalette.tintedField(primary), shape)
                    .then(
                        // A faint outline only when a positive width is requested.
                        if (outlineWidth > 0.dp) {
                            // The outline comes from the theme's outline role at 40% alpha, so it
                            // never uses the badge colors.
                            Modifier.border(outlineWidth, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), shape)
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center,
            ) {
                glyph(FactionBadgePalette.tintedGlyph(primary, secondary), glyphSize, glyphOffsetY)
            }
        }

        FactionBadgeStyle.Inverted -> {
            // SECONDARY-colored disc with a PRIMARY ring and a slightly smaller PRIMARY glyph.
            Box(
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .background(secondary, shape)
                    .border(maxOf(1.5.dp, size * 0.10f), primary, shape),
                contentAlignment = Alignment.Center,
            ) {
                // This ring is 10% of the size, thicker than the 6% rim of the other styles, and
                // the glyph is drawn at 92% size with 60% of the nudge.
                glyph(primary, glyphSize * 0.92f, glyphOffsetY * 0.6f)
            }
        }

        FactionBadgeStyle.TwoTone -> {
            // PRIMARY field with the SECONDARY color on both the rim and the glyph.
            Box(
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .background(primary, shape)
                    .border(maxOf(1.dp, size * 0.06f), secondary, shape),
                contentAlignment = Alignment.Center,
            ) {
                glyph(secondary, glyphSize, glyphOffsetY)
            }
        }

        FactionBadgeStyle.Halo -> {
            // A ring in the SECONDARY hue around an inner disc in the PRIMARY hue, separated by a
            // gap. The glyph sits on the primary disc in a contrasting color via contrastOn.
            val ring = maxOf(1.dp, size * 0.07f)
            // The 1dp floors govern below 20dp for the gap and about 14.3dp for the ring.
            val gap = maxOf(1.dp, size * 0.05f)
            val innerInset = ring + gap
            // The inner disc loses ring plus gap on each side; at size 40dp, ring 2.8dp and gap
            // 2dp give an inset of 4.8dp and an inner size of 30.4dp. Because both parts are
            // floored at 1dp, the inner size reaches zero at a size of 4dp.
            val innerSize = size - innerInset * 2f
            // Three stacked layers: the secondary field shows as the ring, the gap layer padded by
            // the ring width covers all but that ring, and the centered primary disc leaves a band
            // one gap wide.
            Box(
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .background(secondary, shape),
                contentAlignment = Alignment.Center,
            ) {
                // gapColor paints the channel between ring and inner disc.
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(ring)
                        .background(gapColor, shape)
                )
                // The glyph sits on the primary disc, so its color is derived from primary rather
                // than secondary.
                val onInner = FactionBadgePalette.contrastOn(primary)
                Box(
                    modifier = Modifier
                        .size(innerSize)
                        .clip(shape)
                        .background(primary, shape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Dp divided by Dp gives a plain ratio, so the glyph and its nudge shrink with
                    // the inner disc; at 40dp the ratio is 0.76.
                    glyph(onInner, glyphSize * (innerSize / size), glyphOffsetY * (innerSize / size))
                }
            }
        }
    }
}

/**
 * Places a shape glyph at the given size with a vertical nudge.
 */
@Composable
fun Modifier.glyphPlacement(size: Dp, offsetY: Dp): Modifier =
    this
        .size(size)
        .offset(y = offsetY)
