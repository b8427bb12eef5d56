/*
 * Renders a user statistics panel from a ComputedStats value. When stats are present, a wrapping
 * row of cards shows the totals, the favourite faction, ranked lists of game systems, factions and
 * units, and a per-game-system bar chart of points by battlefield role; when stats are null, a
 * single hint text appears instead. SharedUserStatsSection builds every card through StatCard,
 * which shows either a plain value string or a composable body. Ranked lists go through
 * SharedRankedEntryRow, which for units loads a thumbnail asynchronously from the repository
 * supplied by LocalUnitThumbnailRepository. The role chart keeps the selected game system as local
 * state that GameSystemDropdown changes through a callback, and RoleBarRow draws each bar as a
 * fraction of that system's largest points value.
 */
package com.selvivia.forcescore.compose.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedGameSystemCircleBadge
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.stats.ComputedStats
import com.selvivia.forcescore.stats.RankedEntry
import com.selvivia.forcescore.stats.StatsViewModel
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.utils.GameSystemUtils
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_arrow_drop_down_24
import forces.forcescore.generated.resources.symbol_bar_chart_24
import forces.forcescore.generated.resources.symbol_counter_1_24
import forces.forcescore.generated.resources.symbol_counter_2_24
import forces.forcescore.generated.resources.symbol_counter_3_24
import forces.forcescore.generated.resources.symbol_counter_4_24
import forces.forcescore.generated.resources.symbol_counter_5_24
import org.jetbrains.compose.resources.painterResource

/**
 * Every card after the first two is added only when its data is present, so an empty section
 * leaves no blank card behind. unitThumbnailShape is used only by the unit rows; the faction and
 * game-system rows never show thumbnails.
 */
@Composable
fun SharedUserStatsSection(
    processingState: StatsViewModel.ProcessingState,
    stats: ComputedStats?,
    unitThumbnailShape: Shape? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (stats != null) {
            // Inside the FlowRow, weight shares leftover line width among the cards on the same
            // line: single-value cards use weight 1 and list cards weight 2, so a list card gets
            // twice the extra space. The minimum widths force a card onto the next line when the
            // current line is too narrow.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                StatCard(
                    title = "Total Rosters",
                    value = "${stats.totalRosterCount}",
                    modifier = Modifier.weight(1f).widthIn(min = 150.dp)
                )

                StatCard(
                    title = "Total Points Built",
                    value = "${stats.totalPointsBuilt}",
                    modifier = Modifier.weight(1f).widthIn(min = 150.dp)
                )

                // When favouriteFaction is null the card is left out entirely. After this check
                // the value is passed on as a non-null string.
                if (stats.favouriteFaction != null) {
                    StatCard(
                        title = "Favourite Faction",
                        value = stats.favouriteFaction,
                        modifier = Modifier.weight(1f).widthIn(min = 150.dp)
                    )
                }

                if (stats.rostersByGameSystem.isNotEmpty()) {
                    StatCard(
                        title = "By Game System",
                        modifier = Modifier.weight(2f).widthIn(min = 150.dp),
                    ) {
                        // This is the only list truncated here, to five rows; topFactions and
                        // topUnits are drawn in full at whatever length they arrive. Five rows
                        // also match the five counter icons in SharedRankedEntryRow.
                        stats.rostersByGameSystem.take(5).forEach { entry ->
                            SharedRankedEntryRow(entry = entry, showGameSystemBadge = true)
                        }
                    }
                }

                if (stats.topFactions.isNotEmpty()) {
                    StatCard(
                        title = "Top 3 Factions",
                        modifier = Modifier.weight(2f).widthIn(min = 150.dp),
                    ) {
                        stats.topFactions.forEach { entry ->
                            SharedRankedEntryRow(entry = entry)
                        }
                    }
                }

                if (stats.topUnits.isNotEmpty()) {
                    StatCard(
                        title = "Top 5 Units",
                        modifier = Modifier.weight(2f).widthIn(min = 150.dp),
                    ) {
                        stats.topUnits.forEach { entry ->
                            SharedRankedEntryRow(
                                entry = entry,
                                showThumbnail = true,
                                thumbnailShape = unitThumbnailShape,
                            )
                        }
                    }
                }

                // Game systems with no role entries are dropped, so neither the chart nor the
                // dropdown offers a system without data. If none remain, the card is omitted,
                // which also keeps systemNames.first() below from running on an empty list.
                val roleEntries = stats.pointsByBattlefieldRole.filterValues { it.isNotEmpty() }
                if (roleEntries.isNotEmpty()) {
                    val systemNames = roleEntries.keys.toList()
                    // The selection is remembered with systemNames as the key, so a changed list
                    // of names resets it to the first name rather than keeping a stale one.
                    var selectedSystem by remember(systemNames) { mutableStateOf(systemNames.first()) }
                    // This fallback check keeps the lookup in roleEntries[selectedSystem] pointed
                    // at a name that exists in the current map.
                    if (selectedSystem !in systemNames) selectedSystem = systemNames.first()
                    StatCard(
                        title = "Points by Role",
                        modifier = Modifier.weight(2f).widthIn(min = 200.dp),
                    ) {
                        // Two or more systems get a dropdown; with exactly one there is nothing to
                        // choose, so a static badge and name are shown instead.
                        if (systemNames.size > 1) {
                            GameSystemDropdown(
                                options = systemNames,
                                selected = selectedSystem,
                                onSelect = { selectedSystem = it },
                            )
                        } else {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The badge appears only when the name resolves to a game system;
                                // otherwise the name text stands alone.
                                GameSystemUtils.gameSystemFromAssociatedRepo(selectedSystem)?.let { gs ->
                                    SharedGameSystemCircleBadge(gs, 20.dp)
                                }
                                Text(
                                    text = selectedSystem,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // A failed lookup yields an empty list, which draws no bars rather than
                        // failing.
                        val roles = roleEntries[selectedSystem] ?: emptyList()
                        // The bar scale is the largest count, raised to at least 1 so the division
                        // below can never be by zero. For example, counts 400, 200 and 0 give max
                        // 400 and fractions 1.0, 0.5 and 0.0. With all counts at 0, or with no
                        // roles at all, max is 1 and every bar is empty.
                        val max = roles.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
                        roles.forEach { role ->
                            RoleBarRow(
                                label = role.label,
                                points = role.count,
                                fraction = role.count.toFloat() / max.toFloat(),
                            )
                        }
                    }
                }
            }
        } else {
            // This hint is shown only when stats is null. A non-null stats with empty lists still
            // shows the two total cards.
            Text(
                text = "No stats available yet. Open some rosters to build your stats.",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The caller owns the selection, and this composable keeps only whether the menu is open. Tapping
 * the button opens the menu, and choosing an item reports it through onSelect and then closes the
 * menu.
 */
@Composable
private fun GameSystemDropdown(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu the button as its anchor, so the menu opens at the button's
    // position.
    Box(modifier = Modifier.fillMaxWidth()) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted inner Row takes all the width left beside the arrow, which keeps
                // the arrow at the right edge. maxLines = 1 stops a long system name from
                // wrapping.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GameSystemUtils.gameSystemFromAssociatedRepo(selected)?.let { gs ->
                        SharedGameSystemCircleBadge(gs, 20.dp)
                    }
                    Text(
                        text = selected,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                    )
                }
                Icon(
                    painter = painterResource(Res.drawable.symbol_arrow_drop_down_24),
                    contentDescription = "Select game system",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            options.forEach { option ->
                val gs = GameSystemUtils.gameSystemFromAssociatedRepo(option)
                DropdownMenuItem(
                    text = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            gs?.let { SharedGameSystemCircleBadge(it, 20.dp) }
                            // The current selection is marked with the primary colour and semibold
                            // weight; the other options use onSurface at normal weight.
                            Text(
                                text = option,
                                color = if (option == selected) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (option == selected) androidx.compose.ui.text.font.FontWeight.SemiBold
                                             else androidx.compose.ui.text.font.FontWeight.Normal,
                            )
                        }
                    },
                    onClick = { onSelect(option); expanded = false },
                )
            }
        }
    }
}

/**
 * The label and the points text have fixed widths of 110dp and 56dp, so bars in different rows
 * start and end at the same x positions. The weighted track takes whatever width remains between
 * them.
 */
@Composable
private fun RoleBarRow(label: String, points: Int, fraction: Float) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier.width(110.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
        // The outer Box is the full-length track in the surface colour. The inner Box is the
        // filled part in the primary colour, with the same corner shape and height.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(10.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(3.dp))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(10.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(3.dp))
            )
        }
        Text(
            text = "$points pts",
            modifier = Modifier.width(56.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A non-null value is shown as text and content is ignored; only when value is null is content
 * drawn. A card given neither shows just its title, because content defaults to an empty lambda.
 */
@Composable
private fun StatCard(
    title: String,
    value: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row (
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.symbol_bar_chart_24),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp).alignBy { it.measuredHeight - 2 },
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = title,
                    modifier = Modifier.alignByBaseline(),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            if (value != null) {
                Text(
                    text = value,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
            } else {
                content()
            }
        }
    }
}

/**
 * Each row shows a rank marker, an optional game-system badge, an optional unit thumbnail and the
 * label followed by its count. The flags are independent, and callers pick the combination for
 * each list.
 */
@Composable
private fun SharedRankedEntryRow(
    entry: RankedEntry,
    showThumbnail: Boolean = false,
    thumbnailShape: Shape? = null,
    showGameSystemBadge: Boolean = false,
) {
    val thumbnailRepository = LocalUnitThumbnailRepository.current
    // The thumbnail bytes are remembered per label, so a row that gets a new label starts again
    // from null. It never shows the previous entry's image while the new one loads.
    var thumbnailData by remember(entry.label) { mutableStateOf<ByteArray?>(null) }
    // The effect is keyed only on the label. A new label cancels any load still running and starts
    // a new one.
    LaunchedEffect(entry.label) {
        // No lookup happens when thumbnails are not requested or no repository is provided.
        if (!showThumbnail || thumbnailRepository == null) return@LaunchedEffect
        // The entry's game-system name must resolve to a known game system, whose name is passed
        // as the repository's system id. When it does not resolve, the effect ends and
        // thumbnailData stays null.
        val gameSystemId = entry.gameSystemName
            ?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it)?.name }
            ?: return@LaunchedEffect
        try {
            val thumbnail = thumbnailRepository.getThumbnail(entry.label, gameSystemId)
            // Only a FOUND result replaces the data. A null result or any other status leaves
            // thumbnailData unchanged.
            if (thumbnail != null && thumbnail.status == ThumbnailStatus.FOUND) {
                thumbnailData = thumbnail.thumbnailData
            }
        } catch (e: Exception) {
            // The thumbnail is optional; the row keeps its placeholder on failure.
        }
    }
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ranks 1 through 5 map to counter icons. Any other rank, such as 0 or 6, falls through to
        // null and is shown as text such as "6.".
        val counterPainter = when (entry.rank) {
            1 -> painterResource(Res.drawable.symbol_counter_1_24)
            2 -> painterResource(Res.drawable.symbol_counter_2_24)
            3 -> painterResource(Res.drawable.symbol_counter_3_24)
            4 -> painterResource(Res.drawable.symbol_counter_4_24)
            5 -> painterResource(Res.drawable.symbol_counter_5_24)
            else -> null
        }

        if (counterPainter != null) {
            Icon(
                painter = counterPainter,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text(
                text = "${entry.rank}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (showGameSystemBadge) {
            // In this list the label itself is a game-system name, so it is resolved directly for
            // the badge. Labels that do not resolve show no badge.
            GameSystemUtils.gameSystemFromAssociatedRepo(entry.label)?.let { system ->
                SharedGameSystemCircleBadge(system, 20.dp)
            }
        }

        if (showThumbnail) {
            SharedUnitThumbnailView(
                thumbnailData = thumbnailData,
                name = entry.label,
                thumbnailSize = ThumbnailSize.Small,
                shape = thumbnailShape,
            )
        }

        // The label is drawn in onSurfaceVariant and the count follows in parentheses at 60%
        // alpha. For example, label Scouts with count 12 renders as "Scouts (12)".
        androidx.compose.material3.Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
                    append(entry.label)
                }
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))) {
                    append(" (${entry.count})")
                }
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
