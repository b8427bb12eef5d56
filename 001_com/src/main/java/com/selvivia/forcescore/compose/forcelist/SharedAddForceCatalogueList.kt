/*
 * Renders the "Add Force" catalogue picker as a collapsible lazy list, along with helpers for
 * trimming display names and loading icon painters. SharedAddForceCatalogueList walks the
 * CatalogueDisplayItem list and emits one header per group or top-level sub-group, then one row
 * per catalogue while that header is expanded. SubGroupRows draws sub-group headers both nested
 * inside groups and at the top level. Groups and sub-groups share one remembered state map of
 * expansion flags. An absent entry means a group is open and a sub-group is closed. Rows show
 * names with the group prefix removed, but every selection callback receives the unmodified
 * catalogue name.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.utils.ForcesIcon
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem
import com.selvivia.forcescore.viewmodels.GroupItem

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.icons8_discord
import forces.forcescore.generated.resources.symbol_arrow_drop_down_24
import forces.forcescore.generated.resources.symbol_arrow_drop_up_24
import forces.forcescore.generated.resources.symbol_campaign_24
import forces.forcescore.generated.resources.symbol_collapse_content_24
import forces.forcescore.generated.resources.symbol_download_24
import forces.forcescore.generated.resources.symbol_folder_24
import forces.forcescore.generated.resources.symbol_info_24
import forces.forcescore.generated.resources.symbol_link_24
import forces.forcescore.generated.resources.symbol_more_vert_24
import forces.forcescore.generated.resources.symbol_settings_24
import forces.forcescore.generated.resources.symbol_star_shine_24
import forces.forcescore.generated.resources.symbol_warning_24

import org.jetbrains.compose.resources.painterResource

/** Strip a leading group-name prefix from a catalogue display name. */
internal fun getCleanCatalogueDisplayName(catalogue: String, groupName: String?): String {
    // A null group name returns the input unchanged. Otherwise one of two prefix forms is matched,
    // ignoring case. For example, with group "chaos", "Chaos - Daemons" becomes "Daemons" and
    // "[Chaos] Daemons" also becomes "Daemons". A name matching neither form is returned as is.
    return if (groupName != null) {
        when {
            catalogue.startsWith("$groupName - ", ignoreCase = true) ->
                catalogue.substring("$groupName - ".length)
            catalogue.startsWith("[$groupName] ", ignoreCase = true) ->
                catalogue.substring("[$groupName] ".length)
            else -> catalogue
        }
    } else catalogue
}

/**
 * Matching is exact and case-sensitive. Any other group name yields null, so that group is drawn
 * without an icon.
 */
internal fun groupIconFor(groupName: String): ForcesIcon? = when (groupName) {
    "Space Marines" -> ForcesIcon.groupSpaceMarines
    "Imperialis Forces" -> ForcesIcon.groupImperialisForces
    "Imperium" -> ForcesIcon.groupImperium
    "Destruction" -> ForcesIcon.groupDestruction
    "Chaos" -> ForcesIcon.groupChaos
    "Death" -> ForcesIcon.groupDeath
    "Order" -> ForcesIcon.groupOrder
    "Xenos" -> ForcesIcon.groupXenos
    "Aeldari" -> ForcesIcon.groupAeldari
    "Chaos Space Marines" -> ForcesIcon.groupChaosSpaceMarines
    "Mechanicum" -> ForcesIcon.groupMechanicum
    "Legiones Astartes" -> ForcesIcon.groupLegionesAstartes
    else -> null
}

/** Painters for the shared drawable icon resources. */
@Composable
internal fun moreVertIconPainter(): Painter = painterResource(Res.drawable.symbol_more_vert_24)

@Composable
internal fun legendsIconPainter(): Painter = painterResource(Res.drawable.symbol_star_shine_24)

@Composable
internal fun infoIconPainter(): Painter = painterResource(Res.drawable.symbol_info_24)

@Composable
internal fun collapseContentIconPainter(): Painter = painterResource(Res.drawable.symbol_collapse_content_24)

@Composable
internal fun warningIconPainter(): Painter = painterResource(Res.drawable.symbol_warning_24)

@Composable
internal fun arrowDropDownIconPainter(): Painter = painterResource(Res.drawable.symbol_arrow_drop_down_24)

@Composable
internal fun arrowDropUpIconPainter(): Painter = painterResource(Res.drawable.symbol_arrow_drop_up_24)

@Composable
internal fun folderIconPainter(): Painter = painterResource(Res.drawable.symbol_folder_24)

@Composable
internal fun discordIconPainter(): Painter = painterResource(Res.drawable.icons8_discord)

@Composable
internal fun campaignIconPainter(): Painter = painterResource(Res.drawable.symbol_campaign_24)

@Composable
internal fun linkIconPainter(): Painter = painterResource(Res.drawable.symbol_link_24)

@Composable
internal fun downloadIconPainter(): Painter = painterResource(Res.drawable.symbol_download_24)

@Composable
internal fun groupIconPainterFor(groupName: String): Painter? {
    // Null is returned when the name has no ForcesIcon or when IconResolver has no drawable for
    // that icon. Callers must therefore handle a missing icon.
    val icon = groupIconFor(groupName) ?: return null
    val resource = IconResolver.drawableForIcon(icon) ?: return null
    return painterResource(resource)
}

/**
 * Shared LazyColumn for the "Add Force" catalogue list.
 *
 * Group, sub-group and catalogue rows are supplied by the caller as composable slots,
 * so all row styling stays with the caller.
 */
@Composable
fun SharedAddForceCatalogueList(
    displayItems: List<CatalogueDisplayItem>,
    onCatalogueSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    groupHeader: @Composable (displayName: String, catalogueCount: Int, isExpanded: Boolean, onToggle: () -> Unit) -> Unit,
    subGroupHeader: @Composable (displayName: String, catalogueCount: Int, isExpanded: Boolean, onToggle: () -> Unit) -> Unit,
    catalogueItem: @Composable (displayName: String, catalogueName: String, onClick: () -> Unit) -> Unit
) {
    // Tracks which top-level groups and sub-groups are currently expanded.
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }
    // The 8dp spacing separates lazy items only. Rows emitted inside one group's item are not
    // spaced by it.
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // No key is supplied, so items are identified by position. contentType lets rows of the
        // same kind reuse each other's compositions.
        itemsIndexed(
            items = displayItems,
            contentType = { _, item ->
                when (item) {
                    is CatalogueDisplayItem.Group -> "group"
                    is CatalogueDisplayItem.TopLevelSubGroup -> "subgroup"
                    is CatalogueDisplayItem.Catalogue -> "item"
                }
            }
        ) { _, item ->
            when (item) {
                is CatalogueDisplayItem.Group -> {
                    // A missing entry counts as expanded, so groups start open until first
                    // toggled. The key is the bare group name.
                    val isGroupExpanded = expandedGroups[item.name] ?: true
                    // A sub-group contributes its catalogue count and a direct catalogue
                    // contributes one. For example, a sub-group of 3 catalogues plus 2 direct
                    // catalogues gives 3 + 1 + 1 = 5.
                    val catalogueCount = item.items.sumOf { if (it is GroupItem.SubGroup) it.catalogues.size else 1 }
                    // The toggle stores the inverse of the value read during this composition.
                    // Writing to the state map triggers recomposition with the new value.
                    groupHeader(item.name, catalogueCount, isGroupExpanded) {
                        expandedGroups[item.name] = !isGroupExpanded
                    }
                    // When collapsed, the group's lazy item contains only its header.
                    if (isGroupExpanded) {
                        // A nested sub-group's key joins the group name and base name, for example
                        // "Chaos_Daemons". This keeps equally named sub-groups in different groups
                        // independent of each other.
                        item.items.forEach { groupItem ->
                            when (groupItem) {
                                is GroupItem.SubGroup -> SubGroupRows(
                                    expandedGroups, "${item.name}_${groupItem.baseName}", groupItem.baseName,
                                    groupItem.catalogues, item.name, onCatalogueSelected, subGroupHeader, catalogueItem
                                )
                                is GroupItem.Catalogue -> catalogueItem(getCleanCatalogueDisplayName(groupItem.name, item.name), groupItem.name) {
                                    // The callback receives the full catalogue name, not the
                                    // trimmed display name.
                                    onCatalogueSelected(groupItem.name)
                                }
                            }
                        }
                    }
                }

                is CatalogueDisplayItem.TopLevelSubGroup -> SubGroupRows(
                    expandedGroups, item.baseName, item.baseName, item.catalogues, item.baseName,
                    onCatalogueSelected, subGroupHeader, catalogueItem
                )

                // A catalogue outside any group shows its raw name.
                is CatalogueDisplayItem.Catalogue -> catalogueItem(item.name, item.name) {
                    // Top-level sub-groups are handled in the branch above. They pass their own
                    // base name as both the key and the prefix to strip.
                    onCatalogueSelected(item.name)
                }
            }
        }
    }
}

/** A sub-group header and, while it is expanded, its catalogues. Sub-groups default to collapsed. */
@Composable
private fun SubGroupRows(
    expandedGroups: MutableMap<String, Boolean>,
    subgroupKey: String,
    name: String,
    catalogues: List<String>,
    groupName: String,
    onCatalogueSelected: (String) -> Unit,
    subGroupHeader: @Composable (displayName: String, catalogueCount: Int, isExpanded: Boolean, onToggle: () -> Unit) -> Unit,
    catalogueItem: @Composable (displayName: String, catalogueName: String, onClick: () -> Unit) -> Unit
) {
    // Sub-groups default to collapsed, unlike groups, but their flags live in the same map.
    val isSubgroupExpanded = expandedGroups[subgroupKey] ?: false
    // The header count is the number of catalogue strings in this sub-group only.
    subGroupHeader(name, catalogues.size, isSubgroupExpanded) {
        expandedGroups[subgroupKey] = !isSubgroupExpanded
    }
    // While collapsed, only the header is emitted.
    if (isSubgroupExpanded) {
        // Each row strips the owning group's prefix. For a top-level sub-group this is its base
        // name, so "Daemons - Heralds" under "Daemons" shows as "Heralds".
        catalogues.forEach { catalogue ->
            catalogueItem(getCleanCatalogueDisplayName(catalogue, groupName), catalogue) { onCatalogueSelected(catalogue) }
        }
    }
}
