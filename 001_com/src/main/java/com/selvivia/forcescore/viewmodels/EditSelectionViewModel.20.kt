package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.SelectionTreeSearch
import com.selvivia.forcescore.validation.ConstraintResolver
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel(
    private var selection: SelectionVO,
    private val resources: RosterEditingResources,
    private val roster: RosterVO? = null
) : ViewModel() {

    private val _state = MutableStateFlow(EditSelectionState(selection = selection, revision = 0))
    private val _unifiedState = MutableStateFlow(UnifiedSelectionState())
    private val constraintResolver = ConstraintResolver()

    /**
     * Enforces the first "max" constraint of the group that directly contains pickedGroupId by
     * dropping this container's own options from ownerSelection until the count fits. Returns
     * without change when there is no container group or no max constraint.
     */
    private fun displaceOverflowingContainerSiblings(
        ownerSelection: com.selvivia.bsparse.vo.SelectionVO,
        pickedGroupId: String
    ) {
        val containerGroup = findContainerGroupOf(pickedGroupId) ?: return
        val maxConstraint = containerGroup.constraints?.firstOrNull { it.type == "max" } ?: return

        // Entry ids and nested sub-group ids that belong to this container.
        val ownEntryIds = buildSet {
            containerGroup.selectionEntries?.forEach { add(it.id) }
            containerGroup.entryLinks?.filter { it.type == "selectionEntry" }?.forEach {
                add(it.id); add(it.targetId)
            }
        }
        val subGroupIds = buildSet { collectSubGroups(this, containerGroup) }
        // A container needs both its own entries and nested sub-groups before anything is
        // displaced.
        if (ownEntryIds.isEmpty() || subGroupIds.isEmpty()) return

        // Re-resolve the cap on each pass; at most one selection is dropped per pass.
        repeat(ownEntryIds.size) {
            val maxValue = constraintResolver.resolveGroupConstraintValue(
                constraint = maxConstraint, sourceGroup = containerGroup,
                ownerEntry = null, ownerSelection = ownerSelection,
                parentForce = findContainingForce(), roster = roster
            )
            if (maxValue < 0) return // unresolvable cap: don't displace

            val inContainer = ownerSelection.selections
                ?.filter { belongsToContainer(containerGroup, ownEntryIds, subGroupIds, it) }
                ?: emptyList()
            // Siblings are dropped only while the count is strictly above the cap. For example, 3
            // selections with max 2 drops one.
            if (inContainer.size <= maxValue) return

            // Trim the last directly-picked option so at most maxValue remain.
            val candidate = inContainer.lastOrNull {
                isOwnOption(ownEntryIds, subGroupIds, it)
            } ?: return
            ForcesLog.d("  [displaceOverflowingContainerSiblings] '${containerGroup.name}' holds ${inContainer.size} of max $maxValue — dropping '${candidate.name}'")
            // The list is replaced rather than edited in place, and every child sharing
            // candidate.id is removed.
            ownerSelection.selections = ArrayList(
                (ownerSelection.selections ?: arrayListOf()).filter { it.id != candidate.id }
            )
        }
    }

    private fun findContainerGroupOf(subGroupId: String): SelectionEntryGroupVO? {
        val state = _state.value
        // The current unit entry is searched before shared groups. In shared groups, only direct
        // child groups are matched.
        searchEntry(subGroupId, state.selectionEntry, 0, mutableSetOf())?.let { return it }
        return resources.sharedSelectionEntryGroups.values.firstOrNull { grp ->
            grp.selectionEntryGroups?.any { it.id == subGroupId } == true
        }
    }

    private fun findEntryLinkOnModel(linkId: String): EntryLinkVO? {
        val unitEntry = _state.value.selectionEntry ?: return null
        return SelectionTreeSearch.findEntryLinkOnModel(unitEntry, linkId)
    }

    /**
     * Adds or removes the child selection for a shared entry link under modelSelection,
     * then re-evaluates cost modifiers and refreshes the state.
     */
    private fun handleEntryLinkToggle(
        modelSelection: SelectionVO,
        entryLink: EntryLinkVO,
        targetEntryId: String
    ) {
        val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
        if (targetEntry == null) {
            ForcesLog.d("  ERROR: Target entry not found for entryLink: ${entryLink.name}")
            return
        }

        // A suffix match on entryId or an equal name counts as present, so either one makes this
        // toggle a removal.
        val existingChild = modelSelection.selections?.firstOrNull {
            it.entryId.endsWith(entryLink.targetId) || it.name == entryLink.name
        }

        if (existingChild != null) {
            ForcesLog.d("  Removing entryLink toggle: ${entryLink.name}")
            modelSelection.selections = ArrayList(
                (modelSelection.selections ?: arrayListOf()).filter { it.id != existingChild.id }
            )
        } else {
            ForcesLog.d("  Adding entryLink toggle: ${entryLink.name}")
            // Without a catalogue, nothing is added and state is not refreshed.
            val catalogue = resources.catalogue ?: return
            val newChild = SelectionConstructor.construct(
                element = entryLink,
                resources = resources,
                entry = targetEntry,
                catalogue = catalogue,
                linked = resources.linked
            )
            modelSelection.selections = ArrayList(
                (modelSelection.selections ?: arrayListOf()) + newChild
            )
        }

        // Costs are re-evaluated before the new state is published. Bumping revision with a copied
        // selection makes the emitted value differ from the previous one.
        reEvaluateUnitCostModifiers()
        _state.value = _state.value.copy(
            selection = this.selection.copy(),
            revision = _state.value.revision + 1
        )
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    /**
     * Matches entryId by suffix. A number that isn't an integer counts as 0, so numbers "3", "2"
     * and "x" total 5.
     */
    fun getTotalModelCount(entryId: String): Int {
        return selection.selections
            ?.filter { it.entryId.endsWith(entryId) }
            ?.sumOf { it.number.toIntOrNull() ?: 0 }
            ?: 0
    }

    fun getModelGroups(entryId: String): List<SelectionVO> {
        return selection.selections?.filter { it.entryId.endsWith(entryId) } ?: emptyList()
    }

    private fun findOptionById(optionId: String): SelectionOption? {
        // Detected groups take precedence over availableOptions when both hold the id.
        val detectedOption = searchGroups(optionId, _unifiedState.value.detectedGroups)
        if (detectedOption != null) return detectedOption
        return _state.value.availableOptions.find { it.id == optionId }
    }

    fun toggleSingleOption(option: SelectionOption) {
        toggleOption(option)
    }

}
