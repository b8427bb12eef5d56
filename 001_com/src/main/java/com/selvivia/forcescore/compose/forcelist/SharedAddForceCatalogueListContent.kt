/*
 * Renders one expanded catalogue group as an indented column with one row per entry in the group's
 * item list. Subgroups get a header and an animated, collapsible body whose open state is read
 * from the shared map, so expansion survives recomposition. Plain catalogues get a single row with
 * a name relative to the group. Each click callback is remembered so rows get stable lambdas.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem
import com.selvivia.forcescore.viewmodels.GroupItem

/**
 * Draws the contents of an expanded catalogue group.
 *
 * Header rows and catalogue entries are rendered by the injected [subGroupHeader] and [catalogueItem].
 * Nested subgroup expansion is tracked in [expandedGroups] under the key "group:subgroup".
 */
@Composable
internal fun AnimatedVisibilityScope.SharedAddForceCatalogueListContent(
    item: CatalogueDisplayItem.Group,
    expandedGroups: SnapshotStateMap<String, Boolean>,
    catalogueItem: @Composable (String, String, () -> Unit) -> Unit,
    onCatalogueSelected: (String) -> Unit,
    subGroupHeader: @Composable (String, Int, Boolean, () -> Unit) -> Unit
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Items render in list order; an empty list leaves only the padded, empty column.
        for (groupItem in item.items) {
            when (groupItem) {
                is GroupItem.SubGroup -> {
                    // For group "Alpha" and subgroup base name "Beta" the key is "Alpha:Beta", so
                    // equal subgroup names in different groups stay separate.
                    val subKey = "${item.name}:${groupItem.baseName}"
                    // A key not yet in the map counts as collapsed.
                    val isSubExpanded = expandedGroups[subKey] ?: false
                    Column {
                        subGroupHeader(
                            groupItem.baseName,
                            groupItem.catalogues.size,
                            isSubExpanded,
                            remember(subKey, isSubExpanded) {
                                // Keyed on the flag as well as the key, so the callback is rebuilt
                                // after each change and never holds an old state.
                                ToggleSubGroupExpanded(expandedGroups, subKey, isSubExpanded)
                            }
                        )
                        // The body stays composed while the exit animation runs, then leaves the
                        // composition.
                        AnimatedVisibility(
                            visible = isSubExpanded,
                            enter = expandVertically() + fadeIn(),
                            exit = shrinkVertically() + fadeOut()
                        ) {
                            SubGroupCatalogueContent(
                                subGroup = groupItem,
                                parentGroup = item,
                                catalogueItem = catalogueItem,
                                onCatalogueSelected = onCatalogueSelected
                            )
                        }
                    }
                }

                is GroupItem.Catalogue -> {
                    // The parent group's name is passed in so the shown label can differ from the
                    // raw name, which still goes first to the row.
                    val cleanName = getCleanCatalogueDisplayName(groupItem.name, item.name)
                    catalogueItem(
                        groupItem.name,
                        cleanName,
                        remember(onCatalogueSelected, groupItem) {
                            // Rebuilt only when the selection callback or the item changes.
                            SelectGroupCatalogue(onCatalogueSelected, groupItem)
                        }
                    )
                }
            }
        }
    }
}
