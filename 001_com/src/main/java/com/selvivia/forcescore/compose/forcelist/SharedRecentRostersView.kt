/*
 * Renders up to a chosen number of recent rosters as a grid of animated tiles, optionally under a
 * centered "Most Recent" header. The public composable trims the list, splits it into rows of
 * `columns` tiles, and gives each tile a flat index and a remembered click lambda. It hands these
 * to a private wrapper that fades and scales each tile in after a delay proportional to its index,
 * so tiles appear one after another in reading order. The wrapper then delegates drawing to
 * SharedFileBox, and a click reports the roster's file path.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.compose.SnippetTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Grid of the most recent rosters.
 *
 * @param recentRosters All most recent rosters to be rendered.
 * @param numberOfRecent Number of most recent rosters to be rendered.
 * @param showFileExtension Whether to show file extension in the tile.
 * @param thumbnailShape Shape of the thumbnail.
 * @param itemWidth Width of each tile in the grid.
 * @param badgeSize Size of the faction snippet badge.
 * @param showHeader Whether to show the "Most Recent" header.
 * @param columns Number of columns in the grid.
 * @param fillWidth Whether to fill the container width instead of using spaceEvenly.
 * @param onRosterSelected Function to invoke when user selects a file on the scene.
 */
@Composable
fun SharedRecentRostersView(
    recentRosters: List<RosterMetaVO>,
    numberOfRecent: Int = 3,
    showFileExtension: Boolean = false,
    thumbnailShape: Shape? = CircleShape,
    itemWidth: Dp = 100.dp,
    badgeSize: Dp = Dp.Unspecified,
    gameSystemIconScale: Float = 1f,
    factionSnippetFor: ((gameSystemId: String) -> SnippetTheme)? = null,
    showHeader: Boolean = true,
    columns: Int = 3,
    fillWidth: Boolean = false,
    tileMinHeight: Dp = Dp.Unspecified,
    onRosterSelected: (path: String) -> Unit,
) {
    // An empty list renders nothing at all, not even the header.
    if (recentRosters.isEmpty()) {
        return
    }

    // take shows every roster when numberOfRecent exceeds the list size, for example 2 rosters
    // with the default of 3, but it throws for a negative count.
    val rosters = recentRosters.take(numberOfRecent)
    // Compact mode follows the requested count, not how many rosters are actually shown: with
    // numberOfRecent 5 and only 2 rosters, the tiles are still compact.
    val isOverThree = numberOfRecent > 3

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (showHeader) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Most Recent",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        // Top padding separates the grid from the header only when the header is drawn, and
        // fillWidth layouts get a tighter bottom padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = if (showHeader) 32.dp else 0.dp,
                    bottom = if (fillWidth) 8.dp else 32.dp
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // chunked needs columns to be positive; for example, 5 rosters in 3 columns give one
            // row of 3 and one row of 2.
            rosters.chunked(columns).forEachIndexed { rowIndex, rowRosters ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (fillWidth) {
                        Arrangement.spacedBy(12.dp)
                    } else {
                        Arrangement.SpaceEvenly
                    },
                    verticalAlignment = Alignment.Top
                ) {
                    rowRosters.forEachIndexed { colIndex, rosterMeta ->
                        val index = rowIndex * columns + colIndex
                        // Weight gives every tile an equal share of the row, but only in fillWidth
                        // mode; otherwise tiles keep their own width and SpaceEvenly spreads the
                        // gaps.
                        val itemModifier = if (fillWidth) {
                            Modifier.weight(1f)
                        } else {
                            Modifier
                        }

                        // Keying on the callback and the roster keeps the same lambda instance
                        // across recompositions until either of them changes.
                        val onRosterClick = remember(onRosterSelected, rosterMeta) {
                            {
                                onRosterSelected(rosterMeta.filePath)
                            }
                        }

                        AnimatedSharedFileBox(
                            modifier = itemModifier,
                            rosterMetaVO = rosterMeta,
                            isCompact = isOverThree,
                            index = index,
                            showFileExtension = showFileExtension,
                            shape = thumbnailShape,
                            itemWidth = itemWidth,
                            badgeSize = badgeSize,
                            gameSystemIconScale = gameSystemIconScale,
                            factionSnippetFor = factionSnippetFor,
                            tileMinHeight = tileMinHeight,
                            onClick = onRosterClick
                        )
                    }
                    // Spacers fill the empty slots of a short last row so its tiles keep the same
                    // width as tiles in full rows; for example, 2 tiles in 3 columns add 1 spacer.
                    if (fillWidth) {
                        repeat(columns - rowRosters.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps one tile in a staggered entrance animation and passes every display option through to
 * SharedFileBox.
 */
@Composable
private fun AnimatedSharedFileBox(
    modifier: Modifier = Modifier,
    rosterMetaVO: RosterMetaVO,
    isCompact: Boolean,
    index: Int,
    showFileExtension: Boolean,
    shape: Shape?,
    itemWidth: Dp = 100.dp,
    badgeSize: Dp = Dp.Unspecified,
    gameSystemIconScale: Float = 1f,
    factionSnippetFor: ((gameSystemId: String) -> SnippetTheme)? = null,
    tileMinHeight: Dp = Dp.Unspecified,
    onClick: () -> Unit
) {
    // Each tile starts hidden and shrunk to 80 percent, and remember keeps the animation progress
    // across recompositions.
    val alphaAnim = remember { Animatable(0f) }
    val scaleAnim = remember { Animatable(0.8f) }

    // The effect restarts when a different roster is passed, but the Animatables are not reset, so
    // a restart after the animation has finished leaves the tile fully visible.
    LaunchedEffect(rosterMetaVO) {
        // Staggered delay based on index
        delay(index * 100L)

        // Sibling coroutines run the fade and the scale at the same time: the fade ends after 300
        // ms, while the spring with damping 0.7 settles on its own timing and may briefly
        // overshoot full size.
        launch {
            alphaAnim.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 300, delayMillis = 0)
            )
        }
        launch {
            scaleAnim.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 0.7f,
                    stiffness = 300f
                )
            )
        }
    }

    // Reading the animated values in the modifier chain updates the tile on every animation frame.
    Box(
        modifier = modifier
            .alpha(alphaAnim.value)
            .scale(scaleAnim.value),
        contentAlignment = Alignment.TopStart
    ) {
        // A null shape falls back to CircleShape, so SharedFileBox always receives a shape.
        SharedFileBox(
            rosterMetaVO = rosterMetaVO,
            isCompact = isCompact,
            showFileExtension = showFileExtension,
            shape = shape ?: CircleShape,
            itemWidth = itemWidth,
            badgeSize = badgeSize,
            gameSystemIconScale = gameSystemIconScale,
            factionSnippetFor = factionSnippetFor,
            tileMinHeight = tileMinHeight,
            onClick = onClick
        )
    }
}
