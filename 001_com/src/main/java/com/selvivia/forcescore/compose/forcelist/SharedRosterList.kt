package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.armyIconPainterFor
import com.selvivia.forcescore.compose.SnippetTheme
import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailAlignment
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.utils.BattlefieldRoleIconMapper
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import org.jetbrains.compose.resources.painterResource

/**
 * Shared LazyColumn roster.
 *
 * For every subdivision it emits: subdivision header →
 * elevated selections → WAoS-4e lore (`SharedWAOS4eSubdivisionSections`) →
 * unit rows, then the same sequence for each child subdivision.
 *
 * @param force Master Force object that the LazyColumn enumerates.
 * @param selectedUnit Currently selected unit (highlight).
 * @param onUnitSelected Click handler invoked on unit-row tap.
 * @param hidesCostWhenZero Drives per-row cost-display rules.
 * @param isPro Snapshot of the store's `isPro` flag.
 * @param unitThumbnailSize / unitThumbnailAlignment are the nullable
 *   thumbnail-row knobs. A `null` thumbnail shape falls back to
 *   [CircleShape] in the elevated selections section.
 * @param unitTrailingContent Optional per-unit trailing slot.
 * @param factionSnippetFor Optional resolver from a subdivision's
 *   `catalogueName` to the per-army [SnippetTheme]. Its image resource
 *   name drives the army icon shown in the subdivision header.
 * @param lazyListState Optional externally-owned [LazyListState].
 *   When omitted, a fresh [rememberLazyListState] is created internally.
 * @param footer Optional composable slot rendered **below** the
 *   LazyColumn inside the same parent [Column]; the LazyColumn's
 *   `weight(1f)` claims the remaining vertical space.
 * @see SharedWAOS4eSubdivisionSections for the lore-section renderer.
 * @see SharedUnitRow for the per-unit row.
 * @see SharedElevatedSelectionsSection for the elevated selections list.
 */
@Composable
fun SharedRosterList(
    force: ForceInterface,
    selectedUnit: GenericUnit?,
    onUnitSelected: (GenericUnit) -> Unit,
    hidesCostWhenZero: Boolean,
    showSecondaryCost: Boolean = false,
    showChildSelections: Boolean = false,
    hidesNotes: Boolean = false,
    noteLineLimit: Int = 4,
    settingsRepository: SettingsRepository? = null,
    isPro: Boolean,
    largeStatIcons: Boolean = true,
    unitThumbnailShape: Shape? = null,
    unitThumbnailSize: ThumbnailSize? = ThumbnailSize.Small,
    unitThumbnailAlignment: ThumbnailAlignment? = ThumbnailAlignment.Centered,
    enableUnitThumbnails: Boolean = true,
    unitTrailingContent: (@Composable (GenericUnit) -> Unit)? = null,
    onSubdivisionSelected: ((SubdivisionInterface) -> Unit)? = null,
    onSelectionSelected: ((SelectionInterface) -> Unit)? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    footer: (@Composable () -> Unit)? = null,
    factionSnippetFor: ((String?) -> SnippetTheme?)? = null,
    modifier: Modifier = Modifier,
) {
    // Cupertino rubber-band overscroll, recreated when density or layout direction change.
    val density = LocalDensity.current.density
    val layoutDirection = LocalLayoutDirection.current
    // Both this effect and the LazyColumn below read the same instance; it is rebuilt only when
    // density or layout direction change.
    val overscrollEffect = remember(density, layoutDirection) {
        CupertinoOverscrollEffect(density, layoutDirection, false)
    }

    // The observed sort key drives the cached comparator and the
    // `"type"` group headers emitted by `unitItems`.
    val sortOrderFlow = settingsRepository?.forceListSortOrder
    // With no repository the key stays "list", so the comparator for "list" is used and no type
    // group headers are emitted.
    val sortKey: String = if (sortOrderFlow != null) {
        val value by sortOrderFlow.collectAsState()
        value
    } else {
        "list"
    }
    // The comparator is rebuilt only when the sort key changes, but every subdivision is re-sorted
    // each time the list content runs.
    val comparator = remember(sortKey) { UnitSortOrder.comparatorForKey(sortKey) }

    Column(modifier = modifier) {
        LazyColumn(
            modifier = Modifier.weight(1f).overscroll(overscrollEffect),
            state = lazyListState,
            overscrollEffect = overscrollEffect,
        ) {
            for (subdivision in force.subdivisions) {
                // The sort runs outside the item blocks, so group headers in unitItems see units
                // in the same order as the rows.
                val sortedUnits = subdivision.units.sortedWith(comparator)
                // Every key here is built from the subdivision's force id, so two subdivisions
                // sharing a force id would produce duplicate keys.
                item(key = "header_${subdivision.force.id}") {
                    val catalogueName = subdivision.force.catalogueName
                    // Keyed on the resolver as well, so passing a new lambda instance on each
                    // recomposition re-resolves the theme.
                    val snippetTheme = remember(catalogueName, factionSnippetFor) {
                        factionSnippetFor?.invoke(catalogueName)
                    }
                    SharedSubdivisionHeader(
                        subdivision,
                        hidesCostWhenZero = hidesCostWhenZero,
                        onSubdivisionSelected = onSubdivisionSelected,
                        watermark = armyIconPainterFor(snippetTheme?.imageResourceName),
                    )
                }
                // With no repository the ability text line limit falls back to 0.
                item(key = "elevated_${subdivision.force.id}") {
                    SharedElevatedSelectionsSection(
                        subdivision.force.selections?.toList() ?: emptyList(),
                        force.gameSystem,
                        unitThumbnailShape ?: CircleShape,
                        abilityLineLimit = settingsRepository?.abilityTextLineLimit?.value ?: 0,
                    )
                }
                item(key = "lore_${subdivision.force.id}") {
                    SharedWAOS4eSubdivisionSections(
                        subdivision,
                        selectedUnit,
                        onUnitSelected,
                        settingsRepository,
                        isPro,
                        unitThumbnailShape,
                        onSelectionSelected,
                    )
                }
                // Unit rows are emitted after the header, elevated and lore items, so they always
                // follow their subdivision's sections.
                unitItems(
                    units = sortedUnits,
                    keyPrefix = "unit_${subdivision.force.id}",
                    sortKey = sortKey,
                    gameSystem = force.gameSystem,
                    selectedUnit = selectedUnit,
                    onUnitSelected = onUnitSelected,
                    hidesCostWhenZero = hidesCostWhenZero,
                    showSecondaryCost = showSecondaryCost,
                    showChildSelections = showChildSelections,
                    hidesNotes = hidesNotes,
                    noteLineLimit = noteLineLimit,
                    largeStatIcons = largeStatIcons,
                    settingsRepository = settingsRepository,
                    isPro = isPro,
                    unitThumbnailShape = unitThumbnailShape,
                    unitThumbnailSize = unitThumbnailSize,
                    unitThumbnailAlignment = unitThumbnailAlignment,
                    enableUnitThumbnails = enableUnitThumbnails,
                    unitTrailingContent = unitTrailingContent,
                )

                // Only one nesting level is walked: subdivisions of a child are never visited.
                for (child in subdivision.subdivisions) {
                    val sortedChildUnits = child.units.sortedWith(comparator)
                    // The "child_" prefixes keep child keys apart from top-level keys even when a
                    // child's force id matches a parent's.
                    item(key = "child_header_${child.force.id}") {
                        SharedSubdivisionHeader(child, true, hidesCostWhenZero, onSubdivisionSelected)
                    }
                    // The same fallback of 0 applies here when there is no repository.
                    item(key = "child_elevated_${child.force.id}") {
                        SharedElevatedSelectionsSection(
                            child.force.selections?.toList() ?: emptyList(),
                            force.gameSystem,
                            unitThumbnailShape ?: CircleShape,
                            abilityLineLimit = settingsRepository?.abilityTextLineLimit?.value ?: 0,
                        )
                    }
                    item(key = "child_lore_${child.force.id}") {
                        SharedWAOS4eSubdivisionSections(
                            child,
                            selectedUnit,
                            onUnitSelected,
                            settingsRepository,
                            isPro,
                            unitThumbnailShape,
                            onSelectionSelected,
                        )
                    }
                    unitItems(
                        units = sortedChildUnits,
                        keyPrefix = "child_unit_${child.force.id}",
                        sortKey = sortKey,
                        gameSystem = force.gameSystem,
                        selectedUnit = selectedUnit,
                        onUnitSelected = onUnitSelected,
                        hidesCostWhenZero = hidesCostWhenZero,
                        showSecondaryCost = showSecondaryCost,
                        showChildSelections = showChildSelections,
                        hidesNotes = hidesNotes,
                        noteLineLimit = noteLineLimit,
                        largeStatIcons = largeStatIcons,
                        settingsRepository = settingsRepository,
                        isPro = isPro,
                        unitThumbnailShape = unitThumbnailShape,
                        unitThumbnailSize = unitThumbnailSize,
                        unitThumbnailAlignment = unitThumbnailAlignment,
                        enableUnitThumbnails = enableUnitThumbnails,
                        unitTrailingContent = unitTrailingContent,
                    )
                }
            }
        }

        // The footer sits outside the LazyColumn, so it never scrolls; it takes its own height and
        // the list fills what is left.
        if (footer != null) {
            footer()
        }
    }
}

/**
 * Per-unit `item {}` blocks — a top-level `LazyListScope` extension so
 * the host loop can call it for both top-level and child-subdivision units.
 *
 * When `sortKey == "type"`, a [TypeGroupHeader] item is emitted whenever
 * the unit's group differs from the previous unit's group.
 *
 * `item(key = …)` uses a key built from [keyPrefix] and the unit's id.
 */
private fun LazyListScope.unitItems(
    units: List<GenericUnit>,
    keyPrefix: String,
    sortKey: String,
    gameSystem: GameSystem,
    selectedUnit: GenericUnit?,
    onUnitSelected: (GenericUnit) -> Unit,
    hidesCostWhenZero: Boolean,
    showSecondaryCost: Boolean,
    showChildSelections: Boolean,
    hidesNotes: Boolean,
    noteLineLimit: Int,
    largeStatIcons: Boolean,
    settingsRepository: SettingsRepository?,
    isPro: Boolean,
    unitThumbnailShape: Shape? = null,
    unitThumbnailSize: ThumbnailSize? = ThumbnailSize.Small,
    unitThumbnailAlignment: ThumbnailAlignment? = ThumbnailAlignment.Centered,
    enableUnitThumbnails: Boolean = true,
    unitTrailingContent: (@Composable (GenericUnit) -> Unit)? = null,
) {
    units.forEachIndexed { index, unit ->
        val group = unit.group()
        // The first unit is compared against an empty string, so it gets a group header unless its
        // own group is empty.
        val previousGroup = if (index > 0) units[index - 1].group() else ""
        if (sortKey == "type" && group != previousGroup) {
            // The index is part of the key, so a group that shows up again later in the list still
            // gets a unique key.
            item(key = "${keyPrefix}_group_${group}_$index") {
                TypeGroupHeader(group, gameSystem)
            }
        }

        // LazyColumn keys must be unique across the whole list, so two units with the same id
        // under one subdivision key would clash.
        item(key = "${keyPrefix}_${unit.id}") {
            // Read `statPreviewVersion` reactively so a settings change
            // recomputes the row data below.
            val statPreviewVersion: Int = settingsRepository?.statPreviewVersion?.collectAsState()?.value ?: 0
            // Only re-parse the row data when the unit, the preview
            // version or isPro change.
            val unitRowData = remember(unit, statPreviewVersion, isPro) {
                unit.toUnitRowData(settingsRepository, isPro)
            }
            // Selection is matched by id, not by object identity, so a rebuilt unit with the same
            // id stays highlighted.
            val unitRowSelectedState = selectedUnit?.id == unit.id
            val unitObj: GenericUnit = unit
            // Keyed on the handler and the unit, so the row keeps the same onClick instance across
            // recompositions until one of them changes.
            val onUnitSelectLambda = remember(onUnitSelected, unitObj) { { onUnitSelected(unitObj) } }
            // Stays null when no factory is given, so the row receives no trailing slot instead of
            // an empty one.
            val trailingFactoryLambda: (@Composable () -> Unit)? = unitTrailingContent?.let { factory ->
                @Composable { factory(unitObj) }
            }
            SharedUnitRow(
                data = unitRowData,
                isSelected = unitRowSelectedState,
                onClick = onUnitSelectLambda,
                hidesCostWhenZero = hidesCostWhenZero,
                showSecondaryCost = showSecondaryCost,
                showChildSelections = showChildSelections,
                hidesNotes = hidesNotes,
                noteLineLimit = noteLineLimit,
                largeStatIcons = largeStatIcons,
                thumbnailShape = unitThumbnailShape,
                thumbnailSize = unitThumbnailSize,
                thumbnailAlignment = unitThumbnailAlignment,
                enableThumbnails = enableUnitThumbnails,
                trailingContent = trailingFactoryLambda,
            )
            // The divider sits inside the unit's item, so it scrolls and leaves the composition
            // together with its row.
            SharedThemedDivider()
        }
    }
}

/**
 * Section header for the `sortKey == "type"` view — a bold label on a
 * `surfaceVariant` background with the battlefield-role icon to its
 * left when one resolves, in `onSurfaceVariant` text.
 */
@Composable
private fun TypeGroupHeader(group: String, gameSystem: GameSystem) {
    // A null icon means no role icon resolved for this group in this game system, and the header
    // shows text only.
    val icon = BattlefieldRoleIconMapper.iconForBattlefieldRole(group, gameSystem)
    val iconPainterResource = icon?.let { IconResolver.drawableForIcon(it) }
    Row(
        modifier = Modifier.fillMaxWidth()
                .height(28.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is emitted only together with the icon, so a text-only header has no leading
        // gap beyond the 16.dp padding.
        if (iconPainterResource != null) {
            Icon(
                painter = painterResource(iconPainterResource),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = group,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
