/*
 * Renders a sub-group's catalogues as an indented column. Each row gets a label derived with the
 * parent group's name and a selection action bound to that row's catalogue string.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem
import com.selvivia.forcescore.viewmodels.GroupItem

/**
 * Content of an animated visibility block, listing each catalogue of a sub-group indented
 * under its parent.
 */
@Composable
internal fun AnimatedVisibilityScope.SubGroupCatalogueContent(
    subGroup: GroupItem.SubGroup,
    parentGroup: CatalogueDisplayItem.Group,
    catalogueItem: @Composable (id: String, name: String, onSelect: () -> Unit) -> Unit,
    onCatalogueSelected: (String) -> Unit
) {
        // The 16dp start padding creates the indent under the parent. spacedBy puts 8dp only
        // between rows, not after the last one.
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            val subCatalogues = subGroup.catalogues
            // An empty catalogue list leaves the column with no rows.
            subCatalogues.forEach { catalogue ->
                val displayName = getCleanCatalogueDisplayName(catalogue, parentGroup.name)
                // Each lambda captures its own catalogue, so selection reports the raw string, not
                // the display name.
                catalogueItem(catalogue, displayName) { onCatalogueSelected(catalogue) }
            }
        }
}
