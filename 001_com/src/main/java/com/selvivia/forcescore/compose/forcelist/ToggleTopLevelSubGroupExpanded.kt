/*
 * Function object that writes the negation of a captured flag into the state map, keyed by a
 * top-level sub-group's baseName.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem

private class ToggleTopLevelSubGroupExpanded(
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val item: CatalogueDisplayItem,
    private val isExpanded: Boolean
) : () -> Unit {
    override fun invoke() {
        // The cast throws ClassCastException unless the item is
        // CatalogueDisplayItem.TopLevelSubGroup. With isExpanded true, every call writes false.
        expandedGroups[(item as CatalogueDisplayItem.TopLevelSubGroup).baseName] = !isExpanded
    }
}
