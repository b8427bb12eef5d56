package com.selvivia.forcescore.viewmodels

import androidx.lifecycle.SavedStateHandle
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel(
    private val context: AppContext,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {
    private lateinit var selection: SelectionVO
    private lateinit var _state: MutableStateFlow<EditSelectionState>
    private lateinit var _unifiedState: MutableStateFlow<UnifiedSelectionState>

    private lateinit var resources: RosterEditingResources

    fun addModelGroup(entryId: String) = reconciled { addModelGroupUnreconciled(entryId) }

    private fun addModelGroupUnreconciled(entryId: String) {
        markDirty()

        ForcesLog.d("DEBUG addModelGroup: entryId=$entryId")

        // A fixed-count container isn't grown by adding a duplicate sibling;
        // an existing group is split instead: the largest one shrinks and a
        // count-1 sibling is created.
        fixedCountSplitContainer { it.id == entryId }
            ?.let { container ->
                splitFixedCountModelGroup(container, entryId)
                // This returns from addModelGroupUnreconciled itself, not just from the lambda, so
                // the normal append below never runs for a split.
                return
            }

        // Find the SelectionEntry in the catalogue
        val entry = resources.sharedSelectionEntries[entryId]
            ?: _state.value.selectionEntry?.selectionEntries?.firstOrNull { it.id == entryId }
            ?: _state.value.selectionEntry?.selectionEntryGroups
                ?.flatMap { it.selectionEntries ?: emptyList() }
                ?.firstOrNull { it.id == entryId }

        if (entry == null) {
            ForcesLog.d("  ERROR: Entry not found for ID: $entryId")
            return
        }

        val cat = resources.catalogue
        if (cat == null) {
            ForcesLog.d("  ERROR: catalogue is null!")
            return
        }

        // Check if the entry is collective vs individual models
        val isCollective = entry.collective == "true"

        // Check if this entry contains weapon groups whose entries are all collective
        val hasCollectiveWeapons = entry.selectionEntryGroups?.any { group ->
            group.selectionEntries?.all { it.collective == "true" } == true
        } ?: false

        // Individual model type: a non-collective model without collective weapon groups
        val isIndividualModel = entry.type == "model" && !isCollective && !hasCollectiveWeapons

        // COLLECTIVE WEAPON MODEL: increment count of existing selection
        // Don't create new selections for these - just increment count
        if (hasCollectiveWeapons) {
            // Look for an existing selection among the unit's children
            val existingSel = selection.selections?.find {
                // Entry ids may carry a "unit::" namespace prefix, so the match is on the id
                // suffix, with the display name as a fallback.
                it.entryId.endsWith(entryId) || it.name == entry.name
            }
            if (existingSel != null) {
                // A number that isn't a valid integer counts as 1.
                val currentCount = existingSel.number.toIntOrNull() ?: 1
                val newCount = currentCount + 1
                ForcesLog.d("  Collective weapon model: incrementing count from $currentCount to $newCount")
                updateModelGroupCount(existingSel.id, newCount)
                return
            }
        }

        // Determine the initial count from constraints
        val minConstraint = entry.constraints?.find { it.type == "min" && it.scope == "parent" }
        // Without a constraint, fall back to 1 for individual models and 3 otherwise
        val minCount = minConstraint?.value?.toIntOrNull() ?: (if (isIndividualModel) 1 else 3)
        // Individual models always start with 1
        val effectiveCount = if (isIndividualModel) 1 else minCount

        ForcesLog.d("  Creating new model group: isCollective=$isCollective, isIndividualModel=$isIndividualModel, effectiveCount=$effectiveCount")

        // Use SelectionConstructor - the count is only passed for collective entries
        val sel = SelectionConstructor.construct(entry, resources, cat, resources.linked, if (isCollective) effectiveCount else null)

        // For individual model types, set number to 1 (separate selection, no shared counter)
        sel.number = if (isIndividualModel) "1" else minCount.toString()

        // Check if a sibling selection for this entry already exists
        val existingSibling = selection.selections?.firstOrNull {
            (it.entryId.endsWith(entryId) || it.name == entry.name) && it.id != sel.id
        }
        // Check if this entry is INSIDE a SelectionEntryGroup
        val containingGroup = _state.value.selectionEntry?.selectionEntryGroups?.find { g ->
            g.selectionEntries?.any { it.id == entryId } == true
        }
        // With no "::" in the unit's entryId this is empty, and the new selection keeps the ids
        // the constructor gave it.
        val unitNamespace = _state.value.selection.entryId.substringBeforeLast("::", "")
        // Copying the sibling's entryId, entryGroupId and group keeps repeated picks of one entry
        // filed under the same group as the first pick.
        if (existingSibling != null) {
            // Reuse the sibling's entryId, entryGroupId and group
            sel.entryId = existingSibling.entryId
            sel.entryGroupId = existingSibling.entryGroupId
            sel.group = existingSibling.group
        } else if (containingGroup != null && unitNamespace.isNotEmpty()) {
            // First pick of this entry — namespace entryId/entryGroupId under the unit
            sel.entryId = "$unitNamespace::$entryId"
            sel.entryGroupId = "$unitNamespace::${containingGroup.id}"
            sel.group = containingGroup.name
        }

        ForcesLog.d("  Created selection: ${sel.name} entryId='${sel.entryId}' entryGroupId='${sel.entryGroupId}' group='${sel.group}' children=${sel.selections?.size ?: 0}")

        // Add to the parent selection's selections list
        val updatedSelection = _state.value.selection.copy()
        val currentSelections = updatedSelection.selections ?: listOf()
        // Builds a new list instead of appending in place, so the list in the previous state
        // object is left as it was.
        updatedSelection.selections = ArrayList(currentSelections + sel)

        ForcesLog.d("  Added to parent, total selections now: ${updatedSelection.selections?.size}")

        // Update state with the new selection
        _state.value = _state.value.copy(selection = updatedSelection)
        // Kept in step with the state because the cost and detail steps below read this field.
        selection = updatedSelection

        // Recalculate costs
        reEvaluateUnitCostModifiers()

        // Reload details to include the new item's children
        loadSelectionDetails()

        // Rebuild the unified state
        analyzeAndInitializeState()
    }

    /** The fixed-count model-group container among the detected groups that
     * matches [predicate], or null when there is none. */
    private fun fixedCountSplitContainer(predicate: (SelectionGroup) -> Boolean): SelectionGroup? =
            fixedCountSplitContainerWalk(predicate, _unifiedState.value.detectedGroups)

    /**
     * Depth-first search for the direct parent of childId. Returns null when childId is the root
     * itself or isn't in the tree.
     */
    private fun parentOf(root: SelectionVO, childId: String): SelectionVO? {
        if (root.selections?.any { it.id == childId } == true) return root
        root.selections?.forEach { child ->
            parentOf(child, childId)?.let { return it }
        }
        return null
    }

    /** Decrement the largest model group (count > 1) in [container] and insert
     * a count-1 sibling of the picked [entryId] right after it. */
    private fun splitFixedCountModelGroup(container: SelectionGroup, entryId: String) {
        // Only a group with count > 1 can give up a model. With none, the split is abandoned and
        // nothing is added.
        val donorRow = container.modelGroupSelections
                .filter { gi -> gi.count > 1 }
                .maxByOrNull { gi -> gi.count }
                ?: return
        // Each lookup that fails ends the split before anything has been changed.
        val donor = findSelectionById(selection, donorRow.selectionId) ?: return
        val parent = parentOf(selection, donor.id) ?: return
        val cat = resources.catalogue ?: return
        val entry = resources.sharedSelectionEntries[entryId]
                ?: run {
                    ForcesLog.d("  ERROR: split — entry $entryId not found")
                    return
                }

        // No count is passed, because this sibling always holds exactly one model.
        val sibling = SelectionConstructor.construct(entry, resources, cat, resources.linked)
        sibling.number = "1"
        // The sibling takes the donor's entryId, entryGroupId and group, so both stay in the same
        // container.
        sibling.entryId = donor.entryId
        sibling.entryGroupId = donor.entryGroupId
        sibling.group = donor.group

        if (parent.selections == null) parent.selections = ArrayList()
        // parentOf found the donor in this list, so anchor is a valid index and the sibling goes
        // right after the donor.
        val anchor = parent.selections!!.indexOfFirst { it.id == donor.id }
        parent.selections!!.add(anchor + 1, sibling)

        ForcesLog.d("  Split '${donor.name}': ${donorRow.count} -> ${donorRow.count - 1} + 1 (new ${sibling.id})")
        // The container total is unchanged. For example, a donor at 3 becomes 2, plus the new
        // sibling at 1, still gives 3.
        updateModelGroupCount(donor.id, donorRow.count - 1, null)
    }

}
