package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.ModifierEvaluator
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel(
    originalSelection: SelectionVO,
    selectionEntry: SelectionEntryVO?,
    isEditMode: Boolean,
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
) : ViewModel() {
    private val _state = MutableStateFlow(
        EditSelectionState(
            selection = originalSelection,
            selectionEntry = selectionEntry,
            isEditMode = isEditMode
        )
    )

    private var selection: SelectionVO = originalSelection

    // ========== GROUP SELECTION HELPERS ==========

    private fun toggleGroupOption(option: SelectionOption) {
        // Options outside a group are ignored entirely.
        val group = option.selectionEntryGroup ?: return

        // DIAGNOSTIC: log option fields
        ForcesLog.d("[toggleGroupOption] option='${option.name}' id=${option.id} type=${option.type} parentId=${option.parentId}")
        ForcesLog.d("[toggleGroupOption] group='${group.name}' id=${group.id}")
        ForcesLog.d("[toggleGroupOption] selectionEntry=${option.selectionEntry?.name} entryLink=${option.entryLink?.name}")

        // Create updated selection with toggle applied
        var updatedSelection = _state.value.selection.copy()
        val selectionEntry = _state.value.selectionEntry
        // The entry's name is taken in preference to the current selection name, so name modifiers
        // apply to the base name and don't stack on earlier results.
        val baseName = selectionEntry?.name ?: updatedSelection.name

        // Determine correct parent container for this option/group.
        // Priority 1: parentId (nested items belong to a specific parent item)
        // Priority 2: selection of the option's parent option
        // Priority 3: selection whose id is the prefix of the option's id ("{containerId}::...")
        // Priority 4: root
        var parentModel = option.parentId?.let { findChildContainer(updatedSelection, it) }

        // DIAGNOSTIC
        ForcesLog.d("[toggleGroupOption] parentModel=${parentModel?.name} parentModel.id=${parentModel?.id} parentModel.number=${parentModel?.number}")

        // This is consulted only when the parentId lookup finds nothing.
        val parentOptionSelection = if (parentModel == null) findParentOptionSelection(option, updatedSelection) else null

        // DIAGNOSTIC
        ForcesLog.d("[toggleGroupOption] parentOptionSelection=${parentOptionSelection?.name}")

        // "abc::def" gives container id "abc". An id without "::" comes back whole from
        // substringBefore, so the takeIf drops it and no prefix lookup happens.
        val containerFromOptionId = option.id.substringBefore("::")
            .takeIf { it.isNotEmpty() && it != option.id }
            ?.let { findSelectionById(updatedSelection, it) }

        val effectiveContainer: SelectionVO =
            parentModel ?: parentOptionSelection ?: containerFromOptionId ?: updatedSelection

        // Entry ids can be compound ("linkId::entryId"), so an option matches by suffix rather
        // than by equality.
        val isCurrentlySelected = effectiveContainer.selections?.any {
            classifier.selectionBelongsToGroup(it, group) && it.entryId.endsWith(option.id)
        } == true

        if (isCurrentlySelected) {
            // REMOVE
            effectiveContainer.selections = effectiveContainer.selections?.filter {
                !(classifier.selectionBelongsToGroup(it, group) && it.entryId.endsWith(option.id))
            }?.takeIf { it.isNotEmpty() }?.let { ArrayList(it) }
        } else {
            // Check if this option belongs to a parent group with includeChildSelections
            // This enforces mutual exclusivity between nested groups
            val parentGroupInfo = findParentGroupWithIncludeChildSelections(option)

            if (parentGroupInfo != null) {
                val (parentGroup, maxCount, nestedGroups) = parentGroupInfo

                ForcesLog.d("  [toggleGroupOption] Option ${option.name} belongs to parent group with includeChildSelections: ${parentGroup.name} (max=$maxCount)")

                // Count total selections across ALL nested groups
                val totalNestedSelections = nestedGroups.sumOf { nestedGroup ->
                    effectiveContainer.selections?.count {
                        classifier.selectionBelongsToGroup(it, nestedGroup)
                    } ?: 0
                }

                ForcesLog.d("    Current total selections across nested groups: $totalNestedSelections")

                // If at max, remove ALL selections from nested groups
                if (totalNestedSelections >= maxCount) {
                    ForcesLog.d("    At max count - removing all selections from nested groups for mutual exclusivity")
                    removeAllSelectionsFromNestedGroups(
                        effectiveContainer,
                        nestedGroups
                    )
                }
            } else {
                // Check group-specific max constraint (max=1 behavior)
                val maxConstraint = group.constraints?.find {
                    // A value of "1.0" parses to 1. A missing or unparseable value gives null, so
                    // nothing is removed first.
                    it.type == "max"
                }?.value?.toDoubleOrNull()?.toInt()

                // Only a max of 1 swaps the current choice. Larger maxima just append, with no
                // count check here.
                if (maxConstraint == 1) {
                    // Remove existing selections from the same group
                    effectiveContainer.selections = effectiveContainer.selections?.filter {
                        !classifier.selectionBelongsToGroup(it, group)
                    }?.takeIf { it.isNotEmpty() }?.let { ArrayList(it) }
                }
            }

            // ADD new selection
            if (option.selectionEntry != null) {
                val newSelection = createSelectionFromOption(option)
                // Scale a fresh weapon to the parent card so its number matches the
                // card's model count.
                if (effectiveContainer !== updatedSelection && newSelection.number == "1") {
                    scaleFreshWeaponToCard(newSelection, effectiveContainer)
                }
                ForcesLog.d("  [toggleGroupOption] Adding '${newSelection.name}' x${newSelection.number} to '${effectiveContainer.name}' (ID: ${effectiveContainer.id})")
                effectiveContainer.selections = ArrayList((effectiveContainer.selections ?: ArrayList()) + newSelection)
            }
        }

        // Update name only if this group is a "Profile" group, otherwise leave it as the 'base' name.
        // i.e. don't adjust the title of the item if we're toggling individual weapon profiles.
        if (selectionEntry != null && group.name.startsWith("Profile", ignoreCase = true)) {
            val modifiedName = ModifierEvaluator.evaluateNameModifiersForChild(baseName, updatedSelection, selectionEntry, null)
            if (modifiedName != updatedSelection.name) {
                updatedSelection = updatedSelection.copy(name = modifiedName)
            }
        }

        // Update both selection and view data with new state
        _state.value = _state.value.copy(selection = updatedSelection)
        // Kept in step with _state so both read the same toggled tree.
        selection = updatedSelection

        // Re-evaluate unit base cost so cost modifiers pick up the toggled options.
        reEvaluateUnitCostModifiers()

        // This runs after cost re-evaluation, so the details reflect the updated costs.
        loadSelectionDetails() // sync UI
        analyzeAndInitializeState() // update isSet flags to reflect new option state
    }

    // ========== HELPER METHODS ==========

    private fun createSelectionFromOption(
        option: SelectionOption
    ): SelectionVO {
        // Callers check selectionEntry first. Reaching this throw means an option without an entry
        // was passed in.
        val entry = option.selectionEntry ?: throw IllegalStateException("No selection entry for option")
        val catalogue = resources.catalogue
        val linkedCatalogues = resources.linked
        val link = option.entryLink
        val group = option.selectionEntryGroup

        val selection = if (catalogue != null) {
            if (link != null) {
                SelectionConstructor.construct(link, resources, entry, catalogue, linkedCatalogues)
            } else {
                SelectionConstructor.construct(entry, resources, catalogue, linkedCatalogues)
            }
        } else {
            // Fallback to basic construction if catalogue is not available in resources
            val entryId = if (link != null) {
                "${link.id}::${entry.id}"
            } else if (group != null) {
                "${group.id}::${entry.id}"
            } else {
                entry.id
            }
            SelectionVO(
                id = generateId(),
                name = entry.name,
                entryId = entryId,
                entryGroupId = group?.id,
                number = "1",
                type = entry.type,
                costs = entry.costs,
                profiles = entry.profiles,
                rules = entry.rules,
            )
        }

        // Always take the entry group from the option's source group
        selection.entryGroupId = option.selectionEntryGroup?.id

        val parentModel = if (option.parentId != null) {
            // Only direct children of the root are searched, unlike the nested lookup in
            // toggleGroupOption.
            _state.value.selection.selections?.find { it.id == option.parentId }
        } else null
        // Defaults to 1 when there is no parent or its number isn't numeric. It only feeds the log
        // below.
        val parentNumber = parentModel?.number?.toIntOrNull() ?: 1

        // This overrides whatever number the constructor set, so scaling always starts from 1.
        selection.number = "1"
        if (parentModel != null) {
            scaleFreshWeaponToCard(selection, parentModel)
        }

        ForcesLog.d("[createSelectionFromOption] name='${selection.name}' entryId=${selection.entryId} entryGroupId=${selection.entryGroupId}")
        ForcesLog.d("[createSelectionFromOption] parentId=${option.parentId} parentModel=${parentModel?.name} parentNumber=$parentNumber \u2192 number=${selection.number}")
        ForcesLog.d("[createSelectionFromOption] children: ${selection.selections?.map { "${it.name}(number=${it.number})" }}")
        return selection
    }
}
