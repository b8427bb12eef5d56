/*
 * Draws a collapsible card of suggested units, showing an error, empty, skeleton or filled body
 * under a header row that can be tapped. The caller owns every flag and list, and the card only
 * reports taps back through onToggleMinimized, onRetry and onUnitSelected. Each suggestion is
 * matched by name against availableUnits, which decides whether its row can be tapped. One
 * infinite transition drives both the shimmer passed to the border and icon helpers and the sweep
 * over the skeleton rows. A remembered row count keeps the skeleton the same height as the last
 * list that was shown.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcescore.compose.BetaTag
import com.selvivia.forcescore.compose.ShimmerBorderBox
import com.selvivia.forcescore.compose.ShimmerCircleBackground
import com.selvivia.forcescore.viewmodels.AvailableUnit
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.network.MultiUnitSuggestion
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_add_24
import forces.forcescore.generated.resources.symbol_arrow_drop_down_24
import forces.forcescore.generated.resources.symbol_arrow_drop_up_24
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import org.jetbrains.compose.resources.painterResource

/**
 * Skeleton row count used before any non-empty list has finished loading.
 */
private const val SKELETON_ROW_COUNT = 5

/**
 * Stateless apart from the remembered skeleton count. isMinimized, isLoading, isError and isStale
 * come from the caller, so a tap on the header does nothing visible until the caller flips
 * isMinimized. isError takes priority over loading and data. unitsBelowMinimum only changes the
 * empty-state text.
 */
@Composable
fun ForcesAICard(
    suggestions: List<MultiUnitSuggestion>,
    availableUnits: List<AvailableUnit>,
    isLoading: Boolean,
    isMinimized: Boolean,
    onToggleMinimized: () -> Unit,
    onUnitSelected: (AvailableUnit) -> Unit,
    isError: Boolean = false,
    onRetry: () -> Unit = {},
    unitsBelowMinimum: Int = 0,
    isStale: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Both phases below hang off this single transition, so they keep running as long as the card
    // is composed, including while it is minimized.
    val shimmerTransition = rememberInfiniteTransition(label = "forces_ai_shimmer")
    // Loops 0 to 1 every 3000 ms and jumps back to 0. It is handed to ShimmerBorderBox and
    // ShimmerCircleBackground.
    val shimmerPhase by shimmerTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_phase"
    )

    // Runs past both ends of 0..1 so the highlight band can slide fully off each edge. With the
    // band's half-width of 0.15, the band is gone whenever sweep is at most -0.15 or at least
    // 1.15. That is 0.5 of the 1.8 range, roughly 500 ms of each 1800 ms cycle with no band on
    // screen.
    val sweepPhase by shimmerTransition.animateFloat(
        initialValue = -0.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweep_phase"
    )

    // Extract queriedArmiesCount from the first suggestion
    val queriedArmiesCount = suggestions.firstOrNull()?.queriedArmiesCount ?: 0

    // Theme colors are read once here so the draw lambdas and the many alpha copies below share
    // the same values.
    val onSurface = MaterialTheme.colorScheme.onSurface
    val surfaceContainer = MaterialTheme.colorScheme.surfaceContainer

    // Remember the last non-empty suggestion count so the skeleton matches what was
    // previously displayed.
    var lastShownRowCount by remember { mutableIntStateOf(SKELETON_ROW_COUNT) }
    // Writes remembered state during composition, and only once a load has finished with rows.
    // While loading, the count stays at the size of the last list shown. For example, after a
    // 3-row result the next load shows 3 skeleton rows instead of 5.
    if (!isLoading && suggestions.isNotEmpty()) {
        lastShownRowCount = suggestions.size
    }
    // Puts a floor of one skeleton row under the repeat loop.
    val skeletonRowCount = lastShownRowCount.coerceAtLeast(1)

    // The whole card sits inside the shimmering border. The caller's modifier is applied here,
    // with full width added.
    ShimmerBorderBox(
        shimmerPhase = shimmerPhase,
        modifier = modifier.fillMaxWidth()
    ) {
        // Translucent rounded background under both the header and the expandable body.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = surfaceContainer.copy(alpha = 0.55f),
                    shape = RoundedCornerShape(10.dp)
                )
        ) {
            // ── Header row ──────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToggleMinimized() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // 28 dp shimmering circle behind a 16 dp icon. It uses the same phase as the
                // border so the two pulse together.
                ShimmerCircleBackground(shimmerPhase, 28.dp) {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_network_intelligence_24),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = onSurface.copy(alpha = 0.9f)
                    )
                }

                // Weight 1 lets the title column take the leftover width, which pushes the arrow
                // icon to the far end.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "Suggested",
                            style = MaterialTheme.typography.labelMedium,
                            color = onSurface.copy(alpha = 0.9f),
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Forces AI",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        BetaTag(fontSize = 10.sp, horizontalPadding = 6, verticalPadding = 2)
                    }
                    // Hidden when minimized or when the count is 0. The count is 0 when there are
                    // no suggestions, and it is taken from the first suggestion only.
                    if (!isMinimized && queriedArmiesCount > 0) {
                        Text(
                            "From $queriedArmiesCount armies like yours",
                            style = MaterialTheme.typography.labelSmall,
                            color = onSurface.copy(alpha = 0.5f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The arrow points down when minimized, inviting the user to expand. Its content
                // description names the action that a tap will perform.
                Icon(
                    painter = painterResource(if (isMinimized) Res.drawable.symbol_arrow_drop_down_24 else Res.drawable.symbol_arrow_drop_up_24),
                    contentDescription = if (isMinimized) "Expand" else "Minimize",
                    modifier = Modifier.size(18.dp),
                    tint = onSurface.copy(alpha = 0.45f)
                )
            }

            // ── Expandable content ───────────────────────────────────────────
            AnimatedVisibility(
                visible = !isMinimized,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // The divider sits inside the animated block, so it expands and shrinks together
                // with the body.
                Column {
                    // Divider
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 2.dp),
                        color = onSurface.copy(alpha = 0.08f)
                    )

                    // Order matters here. Error wins over everything. The empty message appears
                    // only when not loading. Loading with an empty list falls through to the
                    // skeleton branch.
                    when {
                        // The whole row is the retry target, and onRetry only fires from here.
                        isError -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onRetry() }
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "Couldn't load suggestions. Tap to retry.",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = onSurface.copy(alpha = 0.4f)
                                )
                            }
                        }
                        // Reached only with no error, not loading and zero suggestions.
                        !isLoading && suggestions.isEmpty() -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // A positive unitsBelowMinimum swaps the generic text for the
                                // message built by AppCopy. Zero or a negative count keeps the
                                // generic text.
                                Text(
                                    text = if (unitsBelowMinimum > 0)
                                        AppCopy.synergiesBelowMinimumMessage(unitsBelowMinimum)
                                    else
                                        "No suggestions yet — keep building.",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = onSurface.copy(alpha = 0.4f)
                                )
                            }
                        }
                        else -> {
                            // Crossfade between skeleton and real rows; stale content is dimmed.
                            val staleAlpha by animateFloatAsState(
                                targetValue = if (isStale) 0.7f else 1f,
                                animationSpec = tween(
                                    durationMillis = if (isStale) 600 else 200,
                                    easing = if (isStale) EaseInCubic else EaseOutCubic
                                ),
                                label = "synergy_stale_alpha"
                            )
                            // Keyed on isLoading alone, so toggling it fades the old and new
                            // bodies out and in together over 350 ms. The stale alpha is applied
                            // outside the crossfade, so it dims skeleton and real rows alike: down
                            // to 0.7 over 600 ms with ease-in, and back to 1 over 200 ms with
                            // ease-out.
                            AnimatedContent(
                                targetState = isLoading,
                                transitionSpec = {
                                    fadeIn(animationSpec = tween(350)) togetherWith
                                        fadeOut(animationSpec = tween(350))
                                },
                                label = "synergy_loading_crossfade",
                                modifier = Modifier.alpha(staleAlpha)
                            ) { loading ->
                                if (loading) {
                                    // Skeleton rows — shown while loading
                                    Column {
                                        // Each skeleton row mimics a real row: two text bars of
                                        // 60% and 40% width on the left and a small block where
                                        // the add icon would be.
                                        repeat(skeletonRowCount) { index ->
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(horizontal = 14.dp, vertical = 10.dp)
                                                    .drawBehind {
                                                        // sweepPhase is read inside the draw lambda, so each
                                                        // animation frame only redraws these boxes rather
                                                        // than recomposing the card.
                                                        val width = size.width
                                                        val sweep = sweepPhase
                                                        // Band width as a fraction of row width. The
                                                        // highlight peaks at sweep and fades to transparent
                                                        // 0.15 to either side.
                                                        val gradientWidth = 0.3f
                                                        // Clamping keeps the stops inside the gradient's
                                                        // 0..1 range. At sweep 0.5 the stops are 0.35, 0.5
                                                        // and 0.65. At sweep -0.1 they are 0, 0 and 0.05, so
                                                        // only the band's trailing edge shows at the left.
                                                        // At sweep -0.4 all three clamp to 0.
                                                        val start = (sweep - gradientWidth / 2f).coerceIn(0f, 1f)
                                                        val mid = sweep.coerceIn(0f, 1f)
                                                        val end = (sweep + gradientWidth / 2f).coerceIn(0f, 1f)
                                                        // A horizontal gradient from x 0 to the box width.
                                                        // It is transparent everywhere except a faint
                                                        // onSurface peak at the mid stop.
                                                        val sweepBrush = Brush.linearGradient(
                                                            colorStops = arrayOf(
                                                                0f to Color.Transparent,
                                                                start to Color.Transparent,
                                                                mid to onSurface.copy(alpha = 0.06f),
                                                                end to Color.Transparent,
                                                                1f to Color.Transparent
                                                            ),
                                                            start = Offset(0f, 0f),
                                                            end = Offset(width, 0f)
                                                        )
                                                        // Fills the whole box area behind the placeholder
                                                        // bars, padding included.
                                                        drawRect(brush = sweepBrush)
                                                    }
                                            ) {
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                                ) {
                                                    Column(modifier = Modifier.weight(1f)) {
                                                        Box(
                                                            modifier = Modifier
                                                                .height(10.dp)
                                                                .fillMaxWidth(0.6f)
                                                                .background(
                                                                    color = onSurface.copy(alpha = 0.12f),
                                                                    shape = RoundedCornerShape(4.dp)
                                                                )
                                                        )
                                                        Spacer(modifier = Modifier.height(5.dp))
                                                        Box(
                                                            modifier = Modifier
                                                                .height(8.dp)
                                                                .fillMaxWidth(0.4f)
                                                                .background(
                                                                    color = onSurface.copy(alpha = 0.07f),
                                                                    shape = RoundedCornerShape(4.dp)
                                                                )
                                                        )
                                                    }
                                                    Box(
                                                        modifier = Modifier
                                                            .height(10.dp)
                                                            .width(18.dp)
                                                            .background(
                                                                color = onSurface.copy(alpha = 0.1f),
                                                                shape = RoundedCornerShape(4.dp)
                                                            )
                                                    )
                                                }
                                            }
                                            // A divider after every row except the last gives n−1
                                            // dividers. That matches the real rows, which put one
                                            // before every row except the first.
                                            if (index < skeletonRowCount - 1) {
                                                HorizontalDivider(
                                                    color = onSurface.copy(alpha = 0.05f)
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    // Real suggestion rows — shown once data is ready
                                    Column {
                                        // The first available unit whose selection entry name
                                        // equals the suggestion's unit string exactly is used. If
                                        // several match, the earliest in availableUnits wins, and
                                        // if none match the row stays inert.
                                        suggestions.forEachIndexed { index, suggestion ->
                                            val matchingUnit = availableUnits.firstOrNull { unit ->
                                                unit.selectionEntry.name == suggestion.unit
                                            }
                                            // A divider before every row except the first, so the
                                            // list has no leading or trailing line.
                                            if (index > 0) {
                                                HorizontalDivider(
                                                    color = onSurface.copy(alpha = 0.05f)
                                                )
                                            }
                                            // Taps are disabled when no unit matched or when the
                                            // results are stale, so a dimmed list cannot add
                                            // units.
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable(enabled = matchingUnit != null && !isStale) {
                                                        // The null check repeats the enabled condition, so
                                                        // the callback only ever receives a matched unit.
                                                        matchingUnit?.let { onUnitSelected(it) }
                                                    }
                                                    .padding(horizontal = 14.dp, vertical = 9.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                                            ) {
                                                // Weight 1 gives the text column all width left over
                                                // by the icon. Long unit names are cut to one line
                                                // with an ellipsis.
                                                Column(modifier = Modifier.weight(1f)) {
                                                    Text(
                                                        suggestion.unit,
                                                        style = MaterialTheme.typography.bodySmall,
                                                        color = onSurface.copy(alpha = 0.9f),
                                                        fontWeight = FontWeight.Medium,
                                                        maxLines = 1,
                                                        overflow = TextOverflow.Ellipsis
                                                    )
                                                    // The fraction is scaled and truncated toward zero,
                                                    // so a conditional of 0.437 shows as 43%.
                                                    Text(
                                                        "in ${(suggestion.conditional * 100).toInt()}% of similar armies",
                                                        style = MaterialTheme.typography.labelSmall,
                                                        color = onSurface.copy(alpha = 0.45f)
                                                    )
                                                }
                                                // The icon is only decoration, since the click is on
                                                // the row. It uses a fixed color when the unit
                                                // matched, and is faded to 0.2 alpha when no
                                                // available unit matched.
                                                Icon(
                                                    painter = painterResource(Res.drawable.symbol_add_24),
                                                    contentDescription = "Add",
                                                    modifier = Modifier.size(18.dp),
                                                    tint = if (matchingUnit != null) Color(0xFF9B5CF6) else onSurface.copy(alpha = 0.2f)
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
