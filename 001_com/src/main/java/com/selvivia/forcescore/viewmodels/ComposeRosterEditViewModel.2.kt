package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class ComposeRosterEditViewModel : ViewModel() {

    private val _state = MutableStateFlow(ComposeRosterEditState())

    private var roster: RosterVO? = null

    // per-force selections, keyed by force ID
    private val selections: MutableMap<String, MutableList<SelectionVO>> = mutableMapOf()

    // per-catalogue resources cache
    private val resourcesCache: MutableMap<String, RosterEditingResources> = mutableMapOf()

    /**
     * Formats the cost array so whole-number values display as integers.
     * Falls back to a single "0 pts" cost if the cost array is null.
     */
    private fun formatCosts(costs: java.util.ArrayList<CostVO>?): java.util.ArrayList<CostVO> {
        // A null cost list yields one "0" points cost, so callers always get at least one entry.
        if (costs == null) {
            // If costs array is null, create a single costVO with "0pts"
            val zeroCostVo = CostVO()
            zeroCostVo.name = "pts"
            zeroCostVo.value = "0"
            zeroCostVo.typeId = "points"
            return arrayListOf(zeroCostVo)
        }
        // Parse each cost value and format as integer
        return costs.map { cost ->
            val costVo = CostVO()
            costVo.name = cost.name
            costVo.typeId = cost.typeId
            val value = cost.value.toDoubleOrNull()
            // Whole-number values drop the decimal, so "25.0" becomes "25"; "12.5" and non-numeric
            // text keep their original string.
            costVo.value = if (value != null && value % 1.0 == 0.0) {
                value.toInt().toString()
            } else {
                cost.value
            }
            costVo
        }.let { java.util.ArrayList(it) }
    }

    /**
     * Removes a selection from the given force.
     */
    fun removeSelection(forceId: String, selection: SelectionVO) {
        selections[forceId]?.remove(selection)
        // Runs after the removal, so the remaining siblings are cleared of attachments pointing at
        // the removed selection's id.
        LeaderAttachments.cleanupAttachmentsTo(selection.id, selections[forceId] ?: emptyList())
        // Costs are recomputed against the remaining siblings, so other selections' prices can
        // change after a removal.
        repriceForce(forceId)
        onCacheClearNeeded(forceId)
        updateState()
    }

    protected fun repriceForce(forceId: String) {
        // Each early return silently skips repricing when the force, its resources or its
        // selection list is missing.
        val force = findForceRecursively(forceId, _state.value.forces) ?: return
        val resources = getOrLoadResourcesForForce(force) ?: return
        val siblings = selections[forceId] ?: return
        UnitCostModifierEvaluator.repriceAll(
            selections = siblings,
            rootSelectionEntryLinks = resources.rootSelectionEntryLinks,
            rootCatalogueId = resources.catalogue?.id,
            forceEntryId = force.entryId,
            resources = resources,
        ) { selection -> toSelectionEntryVO(resources, selection) }

    }

    /**
     * Removes a child force and all of its descendants.
     */
    fun removeChildForce(forceId: String): Boolean {
        val currentRoster = roster ?: return false
        val topLevelForces = currentRoster.forces ?: return false

        // Top-level forces cannot be removed here; only nested forces are detached, and this
        // returns false otherwise.
        if (topLevelForces.any { it.id == forceId }) return false

        val (parentForce, removedForce) = removeChildForceDetach(forceId, topLevelForces) ?: return false

        // Clean up stored selections for the removed force and all its descendants
        val idsToRemove = removeChildForceIds(removedForce)
        // Drops the stored selections of the removed force and every descendant, so no orphaned
        // lists outlive their forces.
        idsToRemove.forEach { selections.remove(it) }

        onCacheClearNeeded(parentForce.id)
        updateState()

        return true
    }

    /**
     * Moves the given selections from one force to another.
     */
    fun transferSelections(fromForceId: String, toForceId: String, selectionIds: Set<String>) {
        val fromSelections = selections[fromForceId] ?: return
        val toSelections = selections[toForceId] ?: return
        val selectionsToMove = fromSelections.filter { it.id in selectionIds }
        if (selectionsToMove.isEmpty()) return

        // Selections are removed before being added, so an id appears in only one force's list at
        // a time.
        fromSelections.removeAll(selectionsToMove)
        toSelections.addAll(selectionsToMove)

        // Both forces are repriced because unit costs are evaluated against the sibling selections
        // in each force.
        repriceForce(fromForceId)
        repriceForce(toForceId)
        onCacheClearNeeded(fromForceId)
        onCacheClearNeeded(toForceId)
        updateState()
    }

    /**
     * Updates the custom name for a specific unit selection.
     */
    fun updateSelectionCustomName(selection: SelectionVO, name: String) {
        // A blank name is stored as null, which clears the custom name.
        selection.customName = name.takeUnless { it.isBlank() }
        updateState()
    }

    /**
     * Updates the custom name for a specific force, replacing it in the immutable ForceVO tree.
     */
    fun updateForceCustomName(forceId: String, newName: String?) {
        // Null or whitespace-only input clears the force's custom name.
        val trimmed = newName?.trim()?.takeIf { it.isNotEmpty() }
        val currentRoster = roster ?: return
        val currentForces = currentRoster.forces ?: return
        val updatedForces = replaceForceInTree(currentForces.toList(), forceId, trimmed)
        // The roster gets a freshly built list rather than an edited one, because forces are
        // replaced by copies.
        currentRoster.forces = java.util.ArrayList(updatedForces)
        updateState()
    }

    private fun replaceForceInTree(
        forces: List<ForceVO>,
        forceId: String,
        newCustomName: String?,
    ): List<ForceVO> = forces.map { force ->
        if (force.id == forceId) {
            // A matching force is replaced by a copy, and its children are not searched further.
            force.copy(customName = newCustomName)
        } else {
            val children = force.forces
            val newChildren = children?.let { replaceForceInTree(it.toList(), forceId, newCustomName) }
            if (newChildren !== children && newChildren != null) {
                force.copy(forces = java.util.ArrayList(newChildren))
            } else {
                force
            }
        }
    }

    /**
     * Updates the custom notes for a specific unit selection.
     */
    fun updateSelectionCustomNotes(selection: SelectionVO, notes: String) {
        // Preserve the existing tag when user edits notes
        val tag = EmojiTags.extractTag(selection.customNotes)
        // Only the notes text changes; any tag already in the notes is kept.
        selection.customNotes = EmojiTags.compose(tag, notes)
        updateState()
    }

    /**
     * Duplicates a unit selection and all its nested children.
     */
    fun duplicateSelection(forceId: String, selection: SelectionVO) {
        // The copy gets a new id, and a custom name gains " (Copy)" only when one is already set.
        val duplicateSelection = selection.copy(
            id = generateId(),
            customName = selection.customName?.let { "$it (Copy)" }
        )
        // Deep copy nested selections
        duplicateSelection.selections = selection.selections?.let { nestedSelections ->
            java.util.ArrayList(nestedSelections.map { duplicateSelectionRecursively(it) })
        }

        // Applied before the copy joins the force, so it starts without the original's leader
        // attachments.
        LeaderAttachments.detach(duplicateSelection)

        // Add to the force's selections
        selections[forceId]?.add(duplicateSelection)
        repriceForce(forceId)
        updateState()
    }

    /**
     * Recursively duplicates a selection and all its nested children with new IDs.
     */
    private fun duplicateSelectionRecursively(selection: SelectionVO): SelectionVO {
        val duplicated = selection.copy(id = generateId())
        // Nested lists are rebuilt so the copy never shares child selections or their ids with the
        // original.
        duplicated.selections = selection.selections?.let { nested ->
            java.util.ArrayList(nested.map { duplicateSelectionRecursively(it) })
        }
        return duplicated
    }

    /**
     * Hook for subclasses to clear instance caches upon selection changes.
     */
    protected open fun onCacheClearNeeded(forceId: String) {}

    /**
     * Called when a selection is updated.
     * Updates the selections map and syncs to the state's forces list.
     *
     * @param forceId The ID of the force containing the updated selection
     * @param updatedSelection The updated SelectionVO with new options
     */
    fun onSelectionUpdated(forceId: String, updatedSelection: SelectionVO) {
        // Clear the cached resources for the force's catalogue
        _state.value.forces.firstOrNull { it.id == forceId }?.let { rosterForce ->
            resourcesCache.remove(rosterForce.catalogueName)
            // Only top-level forces are matched here, so nested forces neither drop their
            // catalogue cache nor trigger the hook.
            onCacheClearNeeded(forceId)
        }

        // Update in viewmodel's selections map
        val forceSelections = selections[forceId]
        if (forceSelections != null) {
            val index = forceSelections.indexOfFirst { it.id == updatedSelection.id }
            // An unknown selection id leaves the stored lists untouched, but the force is still
            // repriced and the state refreshed.
            if (index >= 0) {
                forceSelections[index] = updatedSelection

                // Also update the _state.value.forces
                val currentForces = _state.value.forces.toMutableList()
                val forceIndex = currentForces.indexOfFirst { it.id == forceId }
                if (forceIndex >= 0) {
                    val force = currentForces[forceIndex]
                    // Update the force's selections list
                    force.selections = java.util.ArrayList(forceSelections)
                    currentForces[forceIndex] = force
                    _state.value = _state.value.copy(forces = currentForces)
                }

                // The state receives read-only snapshots, so later edits to the mutable lists
                // don't alter an already published state.
                val newSelectionsMap = selections.mapValues { (_, list) -> list.toList() }
                _state.value = _state.value.copy(selections = newSelectionsMap)
            }
        }

        repriceForce(forceId)
        updateState()
    }

    /**
     * Returns the units that can be added to the given force.
     */
    open fun getAvailableUnits(force: ForceVO): List<AvailableUnit> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        // Temporarily sync selections to the roster's forces list so the lookup
        // uses the edited state
        val originalForces = roster?.forces
        // Each force is synced in place, so the lookup sees the edited selections until the saved
        // list is put back.
        roster?.forces = java.util.ArrayList(_state.value.forces.map { f -> syncSelectionsToForce(f); f })
        val result = getAvailableUnitsFromResources(force, resources)
        // Restore the original forces list
        roster?.forces = originalForces
        return result
    }
}
