/*
 * Function object that stores the negation of a captured flag in the state map under subKey.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleSubGroupExpanded(
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val subKey: String,
    private val isSubExpanded: Boolean
) : () -> Unit {
    override fun invoke() {
        // With isSubExpanded false, each call writes true, and the map change triggers
        // recomposition.
        expandedGroups[subKey] = !isSubExpanded
    }
}
