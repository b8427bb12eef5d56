/*
 * Renders a card that lists popular unit loadout options with their share of armies, with separate
 * states for error, loading and loaded. One infinite transition drives two phases: a slow 0→1
 * shimmer phase passed to the border box and the header icon bubble, and a faster sweep phase read
 * only while drawing the loading skeleton rows. The error flag is checked first and replaces the
 * list entirely with a tap-to-retry message. Otherwise isLoading switches between skeleton rows
 * and real rows through a 200 ms crossfade.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.selvivia.forcescore.meta.models.UnitLoadoutOptionDTO

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_network_intelligence_24

import kotlin.math.roundToInt

import org.jetbrains.compose.resources.painterResource

/**
 * Card displaying popular unit loadout options.
 *
 * Delegates shimmer-border rendering to [ShimmerBorderBox]. Adds a sweep
 * highlight on individual loadout option rows during loading.
 */
@Composable
fun ForcesPopularOptionsCard(
    topLoadouts: List<UnitLoadoutOptionDTO>,
    armiesWithUnit: Int,
    isLoading: Boolean,
    isError: Boolean = false,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Both phases below come from this one transition, so they share a single clock and keep
    // running for as long as the card is in composition.
    val shimmerTransition = rememberInfiniteTransition(label = "forces_ai_popular_options_shimmer")
    // Linear 0→1 over 3000 ms, restarting from 0 each cycle; its value is handed to
    // ShimmerBorderBox and ShimmerCircleBackground, so they receive the same phase.
    val shimmerPhase = shimmerTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_phase"
    )

    // Sweep highlight for skeleton rows
    val sweepPhase = shimmerTransition.animateFloat(
        initialValue = -0.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1800,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep_phase",
    )

    // Colors are captured here because drawBehind runs outside composition and cannot read
    // MaterialTheme; the skeleton sweep lambda uses this captured onSurface.
    val onSurface = MaterialTheme.colorScheme.onSurface
    val surfaceBg = MaterialTheme.colorScheme.surfaceContainer

    // The phase value is read during composition here and in the icon bubble, so this scope is
    // recomposed as the shimmer advances.
    ShimmerBorderBox(
        shimmerPhase = shimmerPhase.value,
        modifier = modifier.fillMaxWidth(),
    ) {
        // The translucent fill (55% alpha) with 10 dp rounded corners sits inside the border box
        // and holds the header, the divider and the body.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    surfaceBg.copy(alpha = 0.55f),
                    RoundedCornerShape(10.dp),
                )
        ) {
            // ── Header row: shimmering icon + labels
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 28 dp bubble receives the same shimmer phase as the border, so the two stay
                // in step.
                ShimmerCircleBackground(
                    shimmerPhase = shimmerPhase.value,
                    bubbleSize = 28.dp,
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_network_intelligence_24),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = onSurface.copy(alpha = 0.9f),
                    )
                }

                // Weight 1f gives the label column all the width left after the bubble and the 10
                // dp spacing.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Popular Options",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = onSurface.copy(alpha = 0.9f),
                        )
                        Text(
                            text = "Forces AI",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        BetaTag(fontSize = 10.sp, horizontalPadding = 6, verticalPadding = 2)
                    }

                    // The subtitle appears only for a positive count, so 0 or a negative value
                    // hides the line instead of showing "From 0 armies".
                    if (armiesWithUnit > 0) {
                        Text(
                            text = "From $armiesWithUnit armies like yours",
                            style = MaterialTheme.typography.labelSmall,
                            color = onSurface.copy(alpha = 0.5f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // This divider is drawn in every state, so the header always stays visually separated
            // from the error, loading or loaded body.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 2.dp),
                color = onSurface.copy(alpha = 0.08f),
            )

            // ── Error / Loading / Loaded options with animated transitions ──
            if (isError) {
                // The error branch wins even if isLoading is also true, and the loadouts are not
                // shown. Clickable comes before padding, so the whole padded area, not only the
                // text, calls onRetry.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onRetry() }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Couldn't load suggestions. Tap to retry.",
                        style = MaterialTheme.typography.labelSmall,
                        color = onSurface.copy(alpha = 0.4f),
                    )
                }
            } else {
            // Crossfades only on changes of isLoading. Entering or leaving the error state swaps
            // this whole block without any fade.
            AnimatedContent(
                targetState = isLoading,
                transitionSpec = {
                    fadeIn(animationSpec = tween(200)) togetherWith
                        fadeOut(animationSpec = tween(200))
                },
                label = "popular_options_loading_crossfade",
            ) { loading ->
                if (loading) {
                    // The skeleton is drawn while loading, so the row count is based on whatever
                    // list is currently passed in.
                    Column {
                        // The count is clamped to 2–4 rows. An empty list gives 2 skeleton rows, a
                        // list of 3 gives 3, and a list of 7 gives 4, so the placeholder roughly
                        // matches the height of the previous result.
                        repeat(topLoadouts.size.coerceAtLeast(2).coerceAtMost(4)) { i ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 10.dp)
                                    .drawBehind {
                                        // Sweep highlight
                                        val sweepBrush = Brush.linearGradient(
                                            colorStops = arrayOf(
                                                0f to Color.Transparent,
                                                (sweepPhase.value - 0.15f).coerceIn(0f, 1f) to Color.Transparent,
                                                sweepPhase.value.coerceIn(0f, 1f) to onSurface.copy(alpha = 0.06f),
                                                (sweepPhase.value + 0.15f).coerceIn(0f, 1f) to Color.Transparent,
                                                1f to Color.Transparent,
                                            ),
                                            start = Offset.Zero,
                                            end = Offset(size.width, 0f),
                                        )
                                        // sweepPhase.value is read inside the draw lambda, so the
                                        // moving highlight only triggers redraws. Its range of
                                        // -0.4 to 1.4 is clamped per stop to 0..1. At 0.5 the
                                        // stops fall at 0.35, 0.5 and 0.65, putting the 6%-alpha
                                        // peak mid-row. Near either end of the range the band is
                                        // pressed against the row edge.
                                        drawRect(brush = sweepBrush)
                                    },
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                ) {
                                    // This is the placeholder bar: 10 dp tall and half the row
                                    // width, drawn on top of the sweep.
                                    Box(
                                        modifier = Modifier
                                            .height(10.dp)
                                            .fillMaxWidth(0.5f)
                                            .background(
                                                onSurface.copy(alpha = 0.12f),
                                                RoundedCornerShape(4.dp),
                                            ),
                                    )
                                }
                            }
                            // A divider follows each skeleton row whose index is below 3. With the
                            // maximum of four rows, rows 0–2 get one and row 3 does not.
                            if (i < 3) {
                                HorizontalDivider(color = onSurface.copy(alpha = 0.05f))
                            }
                        }
                    }
                } else {
                    // If loading finishes with an empty list, nothing is drawn below the header
                    // divider.
                    Column {
                        topLoadouts.forEachIndexed { index, loadout ->
                            if (index > 0) {
                                // Dividers go only between rows: none above the first row and none
                                // after the last.
                                HorizontalDivider(color = onSurface.copy(alpha = 0.05f))
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(
                                    text = loadout.name,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.Medium,
                                    color = onSurface.copy(alpha = 0.9f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                // percentOfArmiesWithUnit is treated as a fraction and shown as a
                                // whole percent. 0.373 becomes 37.3, which rounds to "37%", and
                                // 0.125 becomes 12.5, which roundToInt rounds up to "13%". A NaN
                                // value makes roundToInt throw.
                                Text(
                                    text = "${(loadout.percentOfArmiesWithUnit * 100).roundToInt()}%",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.primary,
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
