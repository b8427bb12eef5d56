/*
 * Lays out a top-level sub-group's catalogue files as an indented, evenly spaced, start-aligned
 * column. Each file string goes to the caller's catalogueItem slot as both string arguments, with
 * a click callback that forwards that file to onCatalogueSelected.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem

/**
 * Content of the AnimatedVisibility that lists the catalogues of a top-level sub-group,
 * rendering each one with [catalogueItem] and reporting taps to [onCatalogueSelected].
 */
@Composable
internal fun AnimatedVisibilityScope.CatalogueColumnContent(
    item: CatalogueDisplayItem,
    catalogueItem: @Composable ((String, String, () -> Unit) -> Unit),
    onCatalogueSelected: (String) -> Unit
) {
    // Callers must pass a TopLevelSubGroup, because any other item type makes the cast below throw
    // ClassCastException.
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        (item as CatalogueDisplayItem.TopLevelSubGroup).catalogues.forEach { catalogueFile ->
            val onClick = remember(onCatalogueSelected, catalogueFile) { { onCatalogueSelected(catalogueFile) } }
            // The click lambda is remembered per callback and file, so it stays the same object
            // across recompositions until either changes.
            catalogueItem(catalogueFile, catalogueFile, onClick)
        }
    }
}
