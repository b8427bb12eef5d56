package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.UUIDGenerator
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class EditSelectionViewModel(
    private var selection: SelectionVO,
    // Resources
    private val resources: RosterEditingResources
) : ViewModel() {

    /**
     * Seeded from the constructor's selection. Later edits must update both `_state` and
     * `selection` together.
     */
    private val _state = MutableStateFlow(EditSelectionState(selection = selection))
    val state: StateFlow<EditSelectionState> = _state.asStateFlow()

    // Unified state
    private val _unifiedState = MutableStateFlow(UnifiedSelectionState())

    /**
     * Adds a selection for the given option at root level.
     * @param option The SelectionOption to add
     */
    private fun addOption(option: SelectionOption) {
        ForcesLog.d("DEBUG addOption: ${option.displayName}")

        // Only options backed by a selection entry can be added
        if (option.selectionEntry != null) {
            // Use _state.value to get the selection the user might have just edited
            var updatedSelection = _state.value.selection.copy()

            // Use SelectionConstructor to properly build the selection hierarchy
            val entry = option.selectionEntry!!
            val catalogue = resources.catalogue
            val linkedCatalogues = resources.linked

            ForcesLog.d("  Has catalogue: ${catalogue != null}")
            ForcesLog.d("  Has entryLink: ${option.entryLink != null}")
            ForcesLog.d("  Entry: ${entry.name} (ID: ${entry.id})")

            val newSelection = if (catalogue != null) {
                val constructed = if (option.entryLink != null) {
                    // Construct from link
                    ForcesLog.d("  Using SelectionConstructor with entryLink")
                    SelectionConstructor.construct(option.entryLink, resources, entry, catalogue, linkedCatalogues)
                } else {
                    // Construct from entry directly
                    ForcesLog.d("  Using SelectionConstructor with direct entry")
                    SelectionConstructor.construct(entry, resources, catalogue, linkedCatalogues)
                }
                // Set entryGroupId from option (SelectionConstructor doesn't set it)
                constructed.entryGroupId = option.selectionEntryGroup?.id
                // A newly added selection always starts with a count of one, whichever branch
                // built it.
                constructed.number = "1"
                ForcesLog.d("  Created selection with ${constructed.selections?.size ?: 0} children")
                constructed
            } else {
                // Fallback if catalogue is null
                ForcesLog.d("  ERROR: catalogue is null, falling back to manual creation")
                // A compound "linkId::entryId" ID lets analyzeAndInitializeState count this child
                // under the entry ID after the last "::".
                val entryId = if (option.entryLink != null) {
                    // Use compound ID when coming from a catalog entry link
                    "${option.entryLink.id}::${entry.id}"
                } else {
                    // Use raw entry ID for top-level selections
                    entry.id
                }
                SelectionVO(
                    id = generateId(),
                    name = entry.name,
                    entryId = entryId,
                    entryGroupId = option.selectionEntryGroup?.id,
                    type = entry.type,
                    profiles = entry.profiles,
                    costs = entry.costs,
                    rules = entry.rules,
                    number = "1"
                )
            }

            val currentSelections = updatedSelection.selections ?: ArrayList()
            // A new list is built rather than appending to currentSelections, so the list held by
            // the previous state is not modified.
            updatedSelection = updatedSelection.copy(selections = ArrayList(currentSelections + newSelection))

            // Update the UI state flow
            _state.value = _state.value.copy(selection = updatedSelection)

            // Update internal selection property
            selection = updatedSelection

            // Re-evaluate modifiers — the new option may trigger or break a unit cost modifier
            reEvaluateUnitCostModifiers()

            // Reload selection details
            loadSelectionDetails()

            // Recalculate and update state
            analyzeAndInitializeState()
        }
    }
    
    private fun removeOption(option: SelectionOption) {
        // Use _state.value to get the selection the user might have just edited
        var updatedSelection = _state.value.selection.copy()

        val updatedSelections = updatedSelection.selections?.filter { 
            // Matches by suffix, so it removes every child whose entryId ends with the option ID,
            // including compound "linkId::entryId" forms and all duplicate copies of that option.
            !(it.entryId.endsWith(option.id)) 
        }
        // An emptied child list is stored as null, not as an empty list, matching the "no
        // children" form that addOption handles with its `?: ArrayList()` fallback.
        updatedSelection = updatedSelection.copy(
            selections = if (updatedSelections.isNullOrEmpty()) null else ArrayList(updatedSelections)
        )

        // Update the UI state flow
        _state.value = _state.value.copy(selection = updatedSelection)

        // Update internal selection property
        selection = updatedSelection

        // Re-evaluate modifiers — removing a model may un-satisfy the condition
        reEvaluateUnitCostModifiers()

        loadSelectionDetails()
        // This reads `selection` and the available options, so it must run after `selection` is
        // reassigned and details are reloaded.
        analyzeAndInitializeState()
    }
    
    private fun addOptionToSelection(option: SelectionOption) {
        // Nothing to add without a selection entry
        val entry = option.selectionEntry ?: return
        addOption(option)
    }

    fun setCustomName(name: String?) {
        // Whitespace-only input clears the custom name to null rather than storing blanks.
        markDirty()
        val current = _state.value.selection
        val updatedSelection = current.copy(
            customName = name?.takeIf { it.isNotBlank() }
        )
        _state.value = _state.value.copy(selection = updatedSelection)
        selection = updatedSelection
    }

    fun setCustomNotes(notes: String?) {
        // Whitespace-only input clears the notes to null. Both `_state` and `selection` are
        // updated so they stay in step.
        markDirty()
        val current = _state.value.selection
        val updatedSelection = current.copy(
            customNotes = notes?.takeIf { it.isNotBlank() }
        )
        _state.value = _state.value.copy(selection = updatedSelection)
        selection = updatedSelection
    }

    fun getOptionGroups(): Map<String, List<SelectionOption>> {
        return _state.value.availableOptions.groupBy { option ->
            option.selectionEntryGroup?.name
                ?: if (option.isRequired) "Required" else "Optional"
        }
    }

    /**
     * This is overridable, and every selection built by the manual fallback takes its ID from
     * here.
     */
    open protected fun generateId(): String {
        return UUIDGenerator.generateId()
    }

    private fun analyzeAndInitializeState() {
        // Only analyze if we have options or attachment groups
        val leadersGroup = buildLeadersGroup()
        val supportGroup = buildSupportGroup()

        // With no options and no attachment groups, this returns early and leaves the previous
        // unified state published unchanged.
        if (_state.value.availableOptions.isEmpty() && listOfNotNull(leadersGroup, supportGroup).isEmpty()) {
            return
        }

        val (detectedGroups, ungroupedOptions) = detectSelectionGroups()
        // Include Leaders and Support groups when available
        val allGroups = detectedGroups + listOfNotNull(leadersGroup, supportGroup)

        val enabledGroups = mutableMapOf<String, Boolean>()
        val selectionCounts = mutableMapOf<String, Int>()

        // Logic to populate initial state from selection
        val initialExpanded = if (_unifiedState.value.expandedGroups.isNotEmpty()) {
            _unifiedState.value.expandedGroups.toMutableSet()
        } else {
            mutableSetOf()
        }

        // Infer group enablement from existing selections (for load)
        val currentSelection = selection
        currentSelection.selections?.forEach { sel ->
            // Find which group this selection belongs to
            val group = allGroups.find { g ->
                 // Check if entryId matches group ID or contains it
                 g.id == sel.entryId || sel.entryId.contains(g.id)
            }
            if (group != null) {
                enabledGroups[group.id] = true
                // A group is auto-expanded on load only while the user has set no expansion state
                // of their own.
                if (group.isCollapsible && !initialExpanded.contains(group.id) && _unifiedState.value.expandedGroups.isEmpty()) {
                     initialExpanded.add(group.id)
                }
            }

            // A number that does not parse as an integer counts as one.
            val count = sel.number.toIntOrNull() ?: 1

            if (sel.name.contains("Scarab", ignoreCase = true)) {
            }

            // For entries with compound IDs (entryId::optionId), count under the option ID only
            val actualId = if (sel.entryId.contains("::")) {
                // An entryId of "abc::def" is counted under "def", so counts key on the option ID
                // and not on the link that produced it.
                sel.entryId.substringAfterLast("::")  // Just the option ID part
            } else {
                sel.entryId  // Already a single ID
            }

            // Counts add up across repeated entries. For example, two children "L::M" with numbers
            // "2" and "3" give selectionCounts["M"] = 5.
            selectionCounts[actualId] = selectionCounts.getOrDefault(actualId, 0) + count
        }

        // For UNIT groups (toggleGroup), check if group entry itself is selected
        allGroups
            .filter { it.isToggleGroup }
            .forEach { group ->
                // The group container option has no "::" in its ID;
                // children have compound IDs like "parentId::childId".
                val containerOption = group.options.find { !it.id.contains("::") }
                if (containerOption?.isSelected == true) {
                    enabledGroups[group.id] = true
                }
            }

        // Auto-expand groups with required models that have countable number ranges
        // Only expand if user hasn't already set expansion state
        if (_unifiedState.value.expandedGroups.isEmpty()) {
            allGroups.forEach { group ->
                if (group.isCollapsible) {
                    // Check if group has any required countable models
                    val hasCountableRequiredModel = group.options.any { option ->
                        option.selectionEntry?.type == "model" &&
                        option.isRequired &&
                        getMaxSelections(option) > 1
                    }
                    if (hasCountableRequiredModel) {
                        ForcesLog.d("  [analyzeAndInitializeState] Auto-expanding group '${group.name}' - contains countable required model")
                        initialExpanded.add(group.id)
                    }
                }
            }
        }

        // Auto-expand the sole collapsible group if there are no other
        // interactive elements (ungrouped options) visible to the user.
        if (_unifiedState.value.expandedGroups.isEmpty()
            && allGroups.size == 1
            && ungroupedOptions.isEmpty()
        ) {
            val singleGroup = allGroups.first()
            if (singleGroup.isCollapsible) {
                ForcesLog.d("  [analyzeAndInitializeState] Auto-expanding sole group '${singleGroup.name}' (single group, no ungrouped options)")
                initialExpanded.add(singleGroup.id)
            }
        }

        allGroups.forEach { g ->
        }

        // Update unified state
        publishUnifiedState(
            UnifiedSelectionState(
                expandedGroups = initialExpanded,
                enabledGroups = enabledGroups,
                selectionCounts = selectionCounts,
                detectedGroups = allGroups, // ALL groups including attachments
                ungroupedOptions = ungroupedOptions
            )
        )
    }

    /**
     * Publishes the given state with split offers and modifier prices applied to
     * its detected groups, and with freshly computed validation issues.
     */
    private fun publishUnifiedState(next: UnifiedSelectionState) {
        // Modifier prices are applied to the output of the split-offer step, so offers added by
        // the split are priced too.
        _unifiedState.value = next.copy(
            detectedGroups = withModifierPrices(withModelGroupSplitOffers(next.detectedGroups)),
            validationIssues = computeValidationIssues()
        )
    }

    /**
     * Returns the option with its modifier-priced costs applied, or the option
     * unchanged when there are none.
     */
    private fun withModifierPrice(option: SelectionOption): SelectionOption {
        val resolvedCosts = modifierPricedCosts(option)
        // A null result means no modifier pricing applies, and the option is returned as is.
        return if (resolvedCosts != null) {
            option.copy(resolvedCostType = resolvedCosts)
        } else {
            option
        }
    }

}
