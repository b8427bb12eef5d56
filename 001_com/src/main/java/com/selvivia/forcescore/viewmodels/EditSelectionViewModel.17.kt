package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel : ViewModel() {
    private var selection: SelectionVO
    private val _state: MutableStateFlow<EditSelectionState>

    private fun removeModelGroupUnreconciled(selectionId: String)
    {
        markDirty()

        ForcesLog.d("========== REMOVE MODEL GROUP CALLED ==========")
        ForcesLog.d("DEBUG removeModelGroup: selectionId=$selectionId")

        //Check if this is a fixed count container
        //Find by checking if any child has this ID
        val fixedGroup = fixedCountSplitContainer { c ->
            c.selections.any { it.id == selectionId } && c.selections.size > 1
        }
        // A fixed-count container is matched only when it has more than one child, and it is
        // merged rather than removed. A single-child container falls through to the checks below.
        if (fixedGroup != null) {
            mergeFixedCountModelGroup(fixedGroup, selectionId)
            return
        }

        // Check if this is a collective weapon model (entry in collective group)
        // If so, decrement the count instead of trying to remove
        val targetSel = selection.selections?.find { it.id == selectionId }
        if (targetSel != null) {
            // Entry ids may be compound, joined with "::". Only the part after the last "::" is
            // matched against entry ids.
            val targetEntryId = targetSel.entryId.substringAfterLast("::")
            val targetEntry = _state.value.selectionEntry?.selectionEntryGroups
                ?.flatMap { it.selectionEntries ?: listOf() }
                ?.find { it.id == targetEntryId }
            // A group counts as collective when every one of its entries has collective "true". A
            // group with an empty entries list also passes, because all() on an empty list is
            // true.
            val hasCollectiveWeapons = targetEntry?.selectionEntryGroups?.any { seg ->
                seg.selectionEntries?.all { it.collective == "true" } == true
            } == true
            if (hasCollectiveWeapons) {
                // This is a collective model - decrement count
                val currentCount = targetSel.number.toIntOrNull() ?: 1
                val minConstraint = targetEntry?.constraints?.find { it.type == "min" && it.scope == "parent" }
                val minCount = minConstraint?.value?.toIntOrNull() ?: 1
                if (currentCount > minCount) {
                    ForcesLog.d("  Collective weapon model: decrementing count from $currentCount to ${currentCount - 1}")
                    updateModelGroupCount(selectionId, currentCount - 1)
                } else {
                    ForcesLog.d("  Cannot decrement below minimum ($minCount)")
                }
                return
            }
        }

        // Regular model removal logic
        val updatedSelection = _state.value.selection.copy()
        val currentSelections = updatedSelection.selections ?: arrayListOf()

        ForcesLog.d("  Current selections (${currentSelections.size}):")
        currentSelections.forEach { sel ->
            ForcesLog.d("    - id='${sel.id}', name='${sel.name}', type='${sel.type}', entryId='${sel.entryId}'")
        }

        // Find the group to remove - try direct ID match first
        var groupToRemove = currentSelections.find { it.id == selectionId }

        // If not found, try reversed match (selectionId might be partial or different format)
        if (groupToRemove == null) {
            ForcesLog.d("  Group not found by direct ID, trying alternative matches...")
            // The fallback accepts a substring match in either direction, and the first selection
            // in list order wins.
            groupToRemove = currentSelections.find { sel ->
                sel.id == selectionId || selectionId.contains(sel.id) || sel.id.contains(selectionId)
            }
        }

        if (groupToRemove == null) {
            ForcesLog.d("  ERROR: Group not found for ID: $selectionId")
            ForcesLog.d("  Available IDs: ${currentSelections.map { it.id }}")
            return
        }

        ForcesLog.d("  Found group to remove: '${groupToRemove.name}' (id=${groupToRemove.id})")

        // Check if we can remove (must have at least min)
        // Compare by base entryId (after "::") to handle compound IDs
        fun getBaseEntryId(entryId: String) = entryId.substringAfterLast("::")

        val groupToRemoveBaseId = getBaseEntryId(groupToRemove.entryId)
        ForcesLog.d("  Group to remove base entryId: $groupToRemoveBaseId")

        val sameTypeGroups = currentSelections.filter { sel ->
            val baseId = getBaseEntryId(sel.entryId)
            val matches = baseId == groupToRemoveBaseId && sel.type == groupToRemove.type
            ForcesLog.d("    Checking: id='${sel.id}', baseId='$baseId', type='${sel.type}' -> matches=$matches")
            matches
        }
        ForcesLog.d("  Same type groups count: ${sameTypeGroups.size}")

        val removeTargetEntry = _state.value.selectionEntry?.selectionEntryGroups
            ?.flatMap { it.selectionEntries ?: listOf() }
            ?.find { it.id == groupToRemoveBaseId }
        // Without a matching entry the group counts as required (min 1)
        val removeMin = if (removeTargetEntry != null) {
            removeTargetEntry.constraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
        } else 1

        // Removal is refused only when this is the sole group with the same base entryId and type,
        // and the min is above zero.
        if (sameTypeGroups.size <= 1 && removeMin > 0) {
            ForcesLog.d("  Cannot remove last group (model min=$removeMin)")
            return
        }

        // Remove using filter
        updatedSelection.selections = ArrayList(currentSelections.filter { it.id != groupToRemove.id })

        ForcesLog.d("  Removed group, remaining selections: ${updatedSelection.selections?.size}")

        // The state and the selection field both get the new list before the cost and detail
        // reloads run.
        _state.value = _state.value.copy(selection = updatedSelection)
        selection = updatedSelection

        // Full reload to update points
        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }




    /**
     * The public entry wraps the work in reconciled. The Unreconciled variant holds the work
     * itself.
     */
    fun updateModelGroupCount(selectionId: String, count: Int) = reconciled {
        updateModelGroupCountUnreconciled(selectionId, count)
    }

    private fun updateModelGroupCountUnreconciled(selectionId: String, count: Int) {
        markDirty()
        ForcesLog.d("DEBUG updateModelGroupCount: selectionId=$selectionId, count=$count")

        // Use the private method directly with null groupInfo
        updateModelGroupCount(selectionId, count, null)
    }

    /**
     * Update model group count using ModelGroupInfo
     */
    fun updateModelGroupCountWithInfo(groupInfo: ModelGroupInfo, count: Int) = reconciled {
        updateModelGroupCountWithInfoUnreconciled(groupInfo, count)
    }

    private fun updateModelGroupCountWithInfoUnreconciled(groupInfo: ModelGroupInfo, count: Int) {
        markDirty()
        ForcesLog.d("DEBUG updateModelGroupCountWithInfo: selectionId=${groupInfo.selectionId}, count=$count, entryId=${groupInfo.entryId}")
        updateModelGroupCount(groupInfo.selectionId, count, groupInfo)
    }

    /**
     * Set model group count for the given group.
     */
    fun setModelGroupCount(groupInfo: ModelGroupInfo, count: Int) = reconciled {
        setModelGroupCountUnreconciled(groupInfo, count)
    }

    private fun setModelGroupCountUnreconciled(groupInfo: ModelGroupInfo, count: Int) {
        markDirty()
        ForcesLog.d("DEBUG setModelGroupCount: selectionId=${groupInfo.selectionId}, hasRealSelection=${groupInfo.hasRealSelection}, count=$count")

        // Use the private method directly
        updateModelGroupCount(groupInfo.selectionId, count, groupInfo)
    }

}
