/*
 * Renders one roster summary tile in one of two layouts. SharedFileBox first works out the file
 * name and the first catalogue entry. When a snippet lookup is supplied and a primary catalogue
 * exists, it hands the roster to FactionTileTile and stops. Otherwise it draws a square-sized
 * badge tinted by the game system, with an optional shimmer, followed by the cost pill, army
 * names, display name and notes. Both layouts share the same building blocks: extractFileName, the
 * game-system tint lookup with a theme-primary fallback, the relative-time text with its fallback,
 * and the notes styling driven by the theme.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.compose.SnippetTheme
import com.selvivia.forcescore.compose.armyIconPainterFor
import com.selvivia.forcescore.compose.gameSystemIconResource
import com.selvivia.forcescore.compose.tintColor
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.forcescore.utils.BuildConfiguration
import com.selvivia.forcescore.utils.FileDateFormat
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.toRelativeTimeString
import com.selvivia.forcesmodels.GameSystem

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_edit_note

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Picks a layout, then builds the badge layout top to bottom: badge, optional cost pill, catalogue
 * names, display name, optional notes. Only the badge and its contents scale with `badgeSize`. The
 * text below the badge keeps fixed sizes, and the column is always `itemWidth` wide. A tap
 * anywhere in the column calls `onClick`.
 */
@OptIn(ExperimentalTime::class, ExperimentalMaterial3Api::class)
@Composable
fun SharedFileBox(
    rosterMetaVO: RosterMetaVO,
    isCompact: Boolean = false,
    showFileExtension: Boolean = false,
    shape: Shape = CircleShape,
    // Tile width.
    itemWidth: Dp = 100.dp,
    // Diameter of the inner badge. Unspecified renders the badge at its
    // natural 74.dp; other values scale the label and icon sizes along
    // proportionally. The overall tile stays `itemWidth` wide.
    badgeSize: Dp = Dp.Unspecified,
    // Extra scale applied to the badge's GameSystem icon only, multiplied on
    // top of the shared `badgeScale`.
    gameSystemIconScale: Float = 1f,
    // When set, rosters with a primary catalogue render as a faction tile
    // using the returned snippet theme; otherwise the name-badge layout is used.
    factionSnippetFor: ((String) -> SnippetTheme?)? = null,
    // Minimum tile height, used only by the faction tile.
    tileMinHeight: Dp = Dp.Unspecified,
    onClick: () -> Unit
) {
    // Computed before the branch because both layouts fall back to it when the roster name is null
    // or blank. For example, "/rosters/army.ros" gives "army", or "army.ros" when extensions are
    // shown.
    val fileName = extractFileName(rosterMetaVO.filePath, showFileExtension)

    // The split uses the exact separator ", ". So "A, B" gives "A", while "A,B" stays one entry,
    // "A,B". An empty catalogueNames splits to [""], which yields null and forces the badge
    // layout.
    val primaryCatalogue = rosterMetaVO.catalogueNames
        .split(", ")
        .firstOrNull { it.isNotBlank() }
        ?.trim()

    // With a snippet lambda and a primary catalogue the roster renders as a
    // faction tile; otherwise the game-system name-badge styling below is used.
    if (factionSnippetFor != null && primaryCatalogue != null) {
        // Keyed only on the catalogue string. The lookup re-runs when the catalogue changes; a new
        // lambda instance with the same catalogue reuses the remembered theme.
        val factionSnippet = remember(primaryCatalogue) { factionSnippetFor(primaryCatalogue) }
        // `factionSnippet` may be null here; the tile still renders, just without a theme image to
        // pass on.
        FactionTileTile(
            rosterMetaVO = rosterMetaVO,
            fileName = fileName,
            primaryCatalogue = primaryCatalogue,
            snippetTheme = factionSnippet,
            itemWidth = itemWidth,
            minHeight = tileMinHeight,
            onClick = onClick
        )
        // Returning here means the infinite transition and the rest of the badge layout are never
        // composed for faction tiles.
        return
    }

    // Badge and content sizes scale with `badgeSize` relative to the natural
    // 74.dp; `badgeScale` is 1f when no explicit `badgeSize` is supplied.
    val naturalBadgeSize = 74.dp
    // Dp divided by Dp yields a plain Float. An explicit 111.dp gives a badgeScale of 1.5;
    // Unspecified gives 1.0.
    val effectiveBadgeSize = if (badgeSize == Dp.Unspecified) naturalBadgeSize else badgeSize
    val badgeScale = effectiveBadgeSize / naturalBadgeSize
    // Both branches agree when the size is unspecified, because the scale is then 1. With 111.dp
    // and isCompact false the label becomes 11 × 1.5 = 16.5sp; with isCompact true it becomes
    // 15sp.
    val labelFontSize = (if (isCompact) 10f else 11f * 1f).let { if (badgeSize == Dp.Unspecified) it else (if (isCompact) 10f else 11f) * badgeScale }.sp
    // The icon scales twice. With 111.dp, non-compact, and a gameSystemIconScale of 2, the size is
    // 12dp × 1.5 × 2 = 36dp.
    val gameSystemIconSize = (if (isCompact) 10.dp else 12.dp) * badgeScale * gameSystemIconScale

    // Can be null for an unrecognised name. A null value removes the icon below and switches the
    // accent to the theme colour.
    val gameSystem = GameSystemUtils.gameSystemForRosterMeta(rosterMetaVO.gameSystemName)

    // The game-system tint drives the border ring and the badge fill, falling
    // back to the theme primary when no game system is known.
    val gameSystemTint = gameSystem?.tintColor()
    val accentColor = gameSystemTint ?: MaterialTheme.colorScheme.primary

    // Shimmer animation (Gated by BuildConfiguration)
    val isShimmerEnabled = BuildConfiguration.recentRostersShimmer
    // The offset runs linearly from -4× to +4× the badge's dp value, restarting every 4629 ms. At
    // 74.dp that is -296 to 296. The dp value is used as a plain number and later becomes gradient
    // coordinates.
    val shimmerTranslate: State<Float>? = if (isShimmerEnabled) {
        rememberInfiniteTransition(label = "shimmer_animation").animateFloat(
            initialValue = -effectiveBadgeSize.value * 4,
            targetValue = effectiveBadgeSize.value * 4,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 4629, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "shimmer_translate"
        )
    } else {
        // A null state, combined with the flag, keeps the overlay block below from composing.
        null
    }

    // Fixed width plus a clickable column, so the padding and the text under the badge are also
    // tap targets.
    Column(
        modifier = Modifier
            .width(itemWidth)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Box frames the badge.
        Box(
            modifier = Modifier
                .size(effectiveBadgeSize)
                .border(2.dp, accentColor, shape)
                .clip(shape)
                // Subtle tint as a low-alpha surface fill.
                .background(accentColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The row matches the badge size so the text column is centred both ways inside the
            // clipped shape.
            Row(
                modifier = Modifier.size(effectiveBadgeSize),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // --- Text and Info Content (no background/clipping) ---
                Column(
                    modifier = Modifier
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The raw game-system name is shown here, up to two lines, sized by the scaled
                    // label font.
                    Text(
                        text = rosterMetaVO.gameSystemName,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = labelFontSize),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The icon only appears for a recognised game system, so the column is shorter
                    // for unknown ones.
                    if (gameSystem != null) {
                        Icon(
                            painter = painterResource(gameSystemIconRes(gameSystem)),
                            contentDescription = null,
                            modifier = Modifier.size(gameSystemIconSize).padding(top = 2.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )
                    }
                    // The current time is read during composition. The relative text reflects the
                    // moment this block last composed.
                    val badgeNow = Clock.System.now().toEpochMilliseconds()
                    // Prefers FileDateFormat's relative form and falls back to
                    // toRelativeTimeString when that returns null. Auto-size steps down from 8sp
                    // toward 5sp in 0.5sp steps so the text fits on one unwrapped line.
                    Text(
                        text = FileDateFormat.relativeOrNull(
                            rosterMetaVO.lastOpened, badgeNow,
                        ) ?: rosterMetaVO.lastOpened.toRelativeTimeString(),
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .fillMaxWidth(),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = 5.sp,
                            maxFontSize = 8.sp,
                            stepSize = 0.5.sp
                        )
                    )
                }
            }

            // --- Shimmer Overlay (gated by BuildConfiguration) ---
            if (isShimmerEnabled && shimmerTranslate != null) {
                // Reading `.value` during composition makes this block recompose on every
                // animation frame.
                val gradientValueToRender = shimmerTranslate.value
                // It's wrapped in a Surface to use the 'shape' parameter for clipping.
                Surface(modifier = Modifier.size(effectiveBadgeSize).background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.191f),
                                Color.White.copy(alpha = 0.255f),
                                Color.White.copy(alpha = 0.191f),
                                Color.Transparent,
                            ),
                            start = Offset(gradientValueToRender - effectiveBadgeSize.value, gradientValueToRender - effectiveBadgeSize.value),
                            end = Offset(gradientValueToRender + effectiveBadgeSize.value, gradientValueToRender + effectiveBadgeSize.value)
                        ),
                        shape = shape // Clip the shimmer effect to the same shape.
                    ),
                    color = Color.Transparent, // Surface requires a color, but it's transparent.
                    shape = shape
                ) {}
            }
        }

        // Primary-cost pill on its own row between the badge above and the
        // army name below.
        val cost = rosterMetaVO.cost
        // isNullOrEmpty lets a whitespace-only cost still render a pill; only null or "" hide it.
        if (!cost.isNullOrEmpty()) {
            SharedPrimaryCostPill(
                cost = cost,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Army name, centred; it may wrap onto two lines.
        Box(
            modifier = Modifier.padding(top = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shows the full catalogueNames string, not just the primary entry, with a placeholder
            // when it is empty.
            Text(
                text = rosterMetaVO.catalogueNames.ifEmpty { "Unknown Army" },
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The roster name wins unless it is null or blank; the derived file name is used
        // otherwise.
        val displayName = rosterMetaVO.name?.takeIf { it.isNotBlank() } ?: fileName
        Text(
            text = displayName,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 10.sp,
                fontFamily = MaterialTheme.typography.titleLarge.fontFamily
            ),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // Notes indicator. Only renders when the roster has non-blank notes;
        // the icon sits on the top line of the notes row so it aligns with
        // the first line of wrapped text.
        val notes = rosterMetaVO.notes
        // Whitespace-only notes count as absent, so no empty row is drawn.
        if (!notes.isNullOrBlank()) {
            // The extended theme's notes colour is nullable; the secondary colour fills in when it
            // is missing.
            val notesColor = MaterialTheme.forcesExtendedColors.notes
                ?: MaterialTheme.colorScheme.secondary
            Row(
                modifier = Modifier.padding(top = 6.dp, start = 4.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    painter = painterResource(Res.drawable.symbol_edit_note),
                    contentDescription = "Notes",
                    modifier = Modifier.padding(top = 2.dp).size(12.dp),
                    tint = notesColor
                )
                Text(
                    text = notes,
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = notesColor,
                    fontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) {
                        // Monospace only when the theme flag is set; null leaves the labelSmall
                        // style's own font family.
                        FontFamily.Monospace
                    } else null,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * A faction tile: a rounded surface card, full width or `itemWidth` wide,
 * with an optional minimum height. A 3dp game-system-coloured spine is drawn
 * along its left edge and the army glyph renders faintly on the right, pushed
 * partly past the edge. Content: top row = cost pill + primary faction pill
 * + game system name; roster name; relative-time meta; notes row.
 *
 * The whole tile opens the roster on tap.
 */
@OptIn(ExperimentalTime::class)
@Composable
private fun FactionTileTile(
    rosterMetaVO: RosterMetaVO,
    fileName: String,
    primaryCatalogue: String,
    snippetTheme: SnippetTheme?,
    itemWidth: Dp,
    minHeight: Dp,
    onClick: () -> Unit
) {
    // Uses the same lookup and fallback as the badge layout; the colour only paints the left spine
    // here.
    val gameSystem = GameSystemUtils.gameSystemForRosterMeta(rosterMetaVO.gameSystemName)
    val systemColor = gameSystem?.tintColor()
        ?: MaterialTheme.colorScheme.primary
    // A null snippet theme passes a null name. Whenever this yields null, the glyph layer is
    // skipped.
    val glyph = armyIconPainterFor(snippetTheme?.imageResourceName)

    // Unspecified width makes the tile fill the available width; note that SharedFileBox's default
    // passes 100.dp. Clip comes before background and clickable, so both the fill and the touch
    // ripple follow the rounded corners. The spine is drawn behind all content over the tile's
    // full height.
    Box(
        modifier = Modifier
            .then(
                if (itemWidth != Dp.Unspecified) Modifier.width(itemWidth)
                else Modifier.fillMaxWidth()
            )
            .then(if (minHeight != Dp.Unspecified) Modifier.heightIn(min = minHeight) else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .clipToBounds()
            .drawBehind {
                // 3dp game-system spine along the tile's left edge.
                drawRect(
                    color = systemColor,
                    size = Size(3.dp.toPx(), size.height)
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Faint army glyph (alpha 0.1), shifted right so it is partly cut off
        // at the tile's right edge; `clipToBounds` keeps the overflow confined.
        if (glyph != null) {
            // Sized to the tile, aligned to the right edge and then pushed 12dp further right, so
            // part of the glyph falls outside. The onSurface tint at 10% alpha keeps it faint in
            // either theme.
            Image(
                painter = glyph,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .offset(x = 12.dp)
                    .alpha(0.10f),
                alignment = Alignment.CenterEnd,
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
            )
        }

        // The 13dp start inset is the 3dp spine plus 10dp, matching the 10dp end inset.
        Column(
            modifier = Modifier
                // Left inset clears the 3dp spine + a little breathing room.
                .fillMaxWidth()
                .padding(start = 13.dp, end = 10.dp, top = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Top row: cost pill, primary-faction badge, and muted game-system
            // name.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Same rule as the badge layout: only null or an empty cost hides the pill.
                val cost = rosterMetaVO.cost
                if (!cost.isNullOrEmpty()) {
                    SharedPrimaryCostPill(cost = cost)
                }
                // A Row measures unweighted children first, so the cost pill and the game-system
                // text claim space before this pill. `fill = false` lets it shrink to its text
                // rather than stretch, and its label ellipsises when space runs out.
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .height(18.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .padding(horizontal = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The primary catalogue is the first entry split from catalogueNames, passed
                    // through CatalogueNameHelper for display.
                    Text(
                        text = CatalogueNameHelper.displayName(primaryCatalogue),
                        style = MaterialTheme.typography.labelSmall
                            .copy(fontSize = 10.sp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Left unweighted, so a long game-system name is measured before the faction pill
                // and can squeeze it.
                Text(
                    text = rosterMetaVO.gameSystemName,
                    style = MaterialTheme.typography.labelSmall
                        .copy(fontSize = 10.sp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Same fallback as the badge layout: a null or blank roster name shows the file name.
            val displayName = rosterMetaVO.name?.takeIf { it.isNotBlank() } ?: fileName
            Text(
                text = displayName,
                style = MaterialTheme.typography.bodyMedium
                    .copy(fontSize = 14.sp, fontWeight = FontWeight.Medium,
                          fontFamily = MaterialTheme.typography.titleLarge.fontFamily),
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // Same relative-time preference and fallback as the badge, read once per composition,
            // with a single line at 9sp.
            val meta = FileDateFormat.relativeOrNull(
                rosterMetaVO.lastOpened, Clock.System.now().toEpochMilliseconds(),
            ) ?: rosterMetaVO.lastOpened.toRelativeTimeString()
            Text(
                text = meta,
                style = MaterialTheme.typography.labelSmall
                    .copy(fontSize = 9.sp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // takeIf turns blank notes into null, so a single null check gates the row.
            val notes = rosterMetaVO.notes?.takeIf { it.isNotBlank() }
            if (notes != null) {
                val notesColor = MaterialTheme.forcesExtendedColors.notes
                    ?: MaterialTheme.colorScheme.secondary
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_edit_note),
                        contentDescription = "Notes",
                        modifier = Modifier.padding(top = 2.dp).size(12.dp),
                        tint = notesColor
                    )
                    // Limited to two lines here, against three in the badge layout, to keep the
                    // tile compact.
                    Text(
                        text = notes,
                        modifier = Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = notesColor,
                        fontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) {
                            FontFamily.Monospace
                        } else null,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * A plain pass-through to gameSystemIconResource; it adds no mapping of its own.
 */
private fun gameSystemIconRes(gameSystem: GameSystem): DrawableResource {
    return gameSystemIconResource(gameSystem)
}

/**
 * Strips any directory part, then optionally the last extension. For example, "C:\\r\\army.v2.ros"
 * gives "army.v2", and "army" with no dot is returned unchanged.
 */
private fun extractFileName(filePath: String, showExtension: Boolean): String {
    // Handles both '/' and '\\' separators; the result is -1 when neither occurs, so the whole
    // path is kept.
    val lastSeparator = maxOf(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))
    val fileName = if (lastSeparator >= 0) filePath.substring(lastSeparator + 1) else filePath

    return if (showExtension) {
        fileName
    } else {
        val lastDot = fileName.lastIndexOf('.')
        // Requiring the dot at index above 0 keeps a leading-dot name such as ".ros" intact
        // instead of returning an empty string.
        if (lastDot > 0) {
            fileName.substring(0, lastDot)
        } else {
            fileName
        }
    }
}
