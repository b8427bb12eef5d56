/*
 * Draws one row of a lazy catalogue list, picked by index from a flat list of display items.
 * Groups and top-level sub-groups each draw a header above an animated body that can expand, while
 * a plain catalogue draws one selectable entry. Expansion state lives in a shared snapshot map
 * keyed by group name or sub-group base name. Toggling a header writes to that map, and
 * recomposition reads the new value back.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem
import com.selvivia.forcescore.viewmodels.GroupItem

@Composable
fun LazyItemScope.SharedAddForceCatalogueListItem(
    items: List<CatalogueDisplayItem>,
    expandedGroups: SnapshotStateMap<String, Boolean>,
    catalogueItem: @Composable (key: String, name: String, onSelect: () -> Unit) -> Unit,
    onCatalogueSelected: (String) -> Unit,
    groupHeader: @Composable (name: String, itemCount: Int, isExpanded: Boolean, onToggle: () -> Unit) -> Unit,
    subGroupHeader: @Composable (name: String, itemCount: Int, isExpanded: Boolean, onToggle: () -> Unit) -> Unit,
    index: Int
) {
    // index must be inside items, or this throws IndexOutOfBoundsException.
    val item = items[index]

    when (item) {
        is CatalogueDisplayItem.Group -> {
            // A missing key counts as collapsed, so groups start closed. Group names and top-level
            // sub-group base names share this map, so equal names share one expansion flag.
            val isExpanded = expandedGroups[item.name] ?: false
            Column {
                // Sub-groups count all of their catalogues, plain catalogues count once
                val totalCount = item.items.sumOf {
                    when (it) {
                        is GroupItem.SubGroup -> it.catalogues.size
                        is GroupItem.Catalogue -> 1
                    }
                }

                // The header gets the summed count: a sub-group of 3 catalogues plus 2 plain
                // catalogues gives 5. The toggle lambda is remembered on item and isExpanded, so
                // it always flips the value it captured. Once isExpanded changes, a new lambda is
                // built.
                groupHeader(
                    item.name,
                    totalCount,
                    isExpanded,
                    remember(item, isExpanded) { { expandedGroups[item.name] = !isExpanded } }
                )

                // The body is composed only while expanded, and the exit animation keeps it on
                // screen until the collapse finishes.
                AnimatedVisibility(
                    visible = isExpanded,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    SharedAddForceCatalogueListContent(
                        item = item,
                        expandedGroups = expandedGroups,
                        catalogueItem = catalogueItem,
                        onCatalogueSelected = onCatalogueSelected,
                        subGroupHeader = subGroupHeader
                    )
                }
            }
        }
        is CatalogueDisplayItem.TopLevelSubGroup -> {
            val isExpanded = expandedGroups[item.baseName] ?: false
            Column {
                subGroupHeader(
                    item.baseName,
                    item.catalogues.size,
                    isExpanded,
                    remember(item, isExpanded) { { expandedGroups[item.baseName] = !isExpanded } }
                )

                AnimatedVisibility(
                    visible = isExpanded,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    CatalogueColumnContent(
                        item = item,
                        catalogueItem = catalogueItem,
                        onCatalogueSelected = onCatalogueSelected
                    )
                }
            }
        }
        is CatalogueDisplayItem.Catalogue -> {
            // The catalogue name is passed as both key and display name. The select callback is
            // rebuilt only when onCatalogueSelected or item changes.
            catalogueItem(
                item.name,
                item.name,
                remember(onCatalogueSelected, item) { { onCatalogueSelected(item.name) } }
            )
        }
    }
}
