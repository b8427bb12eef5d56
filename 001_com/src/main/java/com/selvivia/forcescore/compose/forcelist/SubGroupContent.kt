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
 * Content lambda for an animated visibility block, listing each catalogue of a sub-group indented
 * under its parent.
 */
private class SubGroupContent(
    private val groupItem: GroupItem,
    private val item: CatalogueDisplayItem,
    private val catalogueItem: @Composable (id: String, name: String, onSelect: () -> Unit) -> Unit,
    private val onCatalogueSelected: (String) -> Unit
) : @Composable (AnimatedVisibilityScope.() -> Unit) {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Both casts throw ClassCastException unless groupItem is a SubGroup and item a Group.
            val subCatalogues = (groupItem as GroupItem.SubGroup).catalogues
            subCatalogues.forEach { catalogue ->
                val displayName = getCleanCatalogueDisplayName(catalogue, (item as CatalogueDisplayItem.Group).name)
                catalogueItem(catalogue, displayName) { onCatalogueSelected(catalogue) }
            }
        }
    }
}
