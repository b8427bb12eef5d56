/*
 * Function object that writes the negation of a captured expanded flag into the shared state map,
 * keyed by the group's name.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem

private class ToggleGroupExpanded(
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val item: CatalogueDisplayItem,
    private val isExpanded: Boolean
) : () -> Unit {
    override fun invoke() {
        // The flag is fixed at construction, so with isExpanded true every call writes false. Any
        // item other than Group fails the cast.
        expandedGroups[(item as CatalogueDisplayItem.Group).name] = !isExpanded
    }
}
