package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Builds the editable option list for one roster selection from the catalogue data in resources,
 * and publishes it to _state. Every option is rebuilt from scratch on each call to
 * loadSelectionDetails.
 */
open class EditSelectionViewModel(
    private var selection: SelectionVO,
    private val resources: RosterEditingResources,
    private val rosterContext: RosterVO?,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase,
    // Extracted helpers
    private val classifier: SelectionEntryClassifier,
    private val groupExtractor: SelectionGroupExtractor
) : ViewModel() {

    /**
     * Starts empty. loadSelectionDetails replaces it once at the end, or sets only error when the
     * entry cannot be resolved.
     */
    private val _state: MutableStateFlow<EditSelectionState> = MutableStateFlow(EditSelectionState())

    /**
     * Loads the selection details and prepares the available options.
     */
    fun loadSelectionDetails() {
        // selection.entryId is a composite path joined by "::".
        // The last segment is the leaf entry's own ID (and the key in sharedSelectionEntries).
        val entryIdSegments = selection.entryId.split("::")
        // The leaf is the last "::" segment, so "a::b::c" resolves as "c". An id without "::"
        // splits to itself.
        val lastEntryId = entryIdSegments.lastOrNull() ?: selection.entryId
        // Shared entries are checked before root entries, so a shared entry wins when both maps
        // hold the same id.
        val selectionEntry = resources.let { re ->
            re.sharedSelectionEntries[lastEntryId]
                ?: re.rootSelectionEntries[lastEntryId]
        }

        // When the entry cannot be resolved, nothing is built. Only error is written, and the
        // other fields keep their previous values.
        if (selectionEntry == null) {
            ForcesLog.d("═══════════════════════════════════════════════════════════")
            ForcesLog.d("loadSelectionDetails: ERROR — could not resolve entry for '${selection.name}'")
            ForcesLog.d("  selection.entryId:   ${selection.entryId}")
            ForcesLog.d("  lastEntryId (leaf):  $lastEntryId")
            ForcesLog.d("  sharedSelectionEntries size: ${resources.sharedSelectionEntries.size}")
            ForcesLog.d("  rootSelectionEntries size:   ${resources.rootSelectionEntries.size}")
            ForcesLog.d("  catalogue: '${resources.catalogue?.name}' (id=${resources.catalogue?.id})")
            // Show which path segments ARE resolvable
            val resolvable = entryIdSegments.filter { seg ->
                resources.sharedSelectionEntries.containsKey(seg) ||
                        resources.rootSelectionEntries.containsKey(seg)
            }
            ForcesLog.d("  path segments that DO resolve: $resolvable")
            ForcesLog.d("═══════════════════════════════════════════════════════════")
            _state.value = _state.value.copy(
                error = "Could not load selection details"
            )
            return
        }

        // Find the entryLink that was used to select this entry
        val entryLink = resources.let { re ->
            re.rootSelectionEntryLinks.values.find {
                // find returns the first link in the map's iteration order. It matches either the
                // leaf id or the resolved entry's own id.
                it.targetId == lastEntryId || it.targetId == selectionEntry.id
            }
        }

        ForcesLog.d("[DEBUG-OOB-LOAD] Found entryLink for '${selection.name}': ${entryLink?.name} (hasNestedLinks=${entryLink?.entryLinks?.size ?: 0})")
        entryLink?.entryLinks?.forEach { nested ->
            ForcesLog.d("  [DEBUG-OOB-LOAD] Nested entryLink: ${nested.name} (type=${nested.type}, targetId=${nested.targetId})")
        }

        // Build available options
        val builtOptions = mutableListOf<SelectionOption>()
        // Computed once and shared by every pass below, so all options are checked against the
        // same set of selected ids.
        val selectedIds = buildSelectedIds()

        // Add direct child selection entries
        selectionEntry.selectionEntries?.forEach { childEntry ->
            // Skip mandatory models
            if (classifier.isMandatoryModel(childEntry)) {
                // Mandatory models are skipped outright. They are not offered, counted or checked
                // for visibility here.
                return@forEach
            }

            // Special handling for collective models
            if (classifier.isCollectiveModelWithMinimum(childEntry)) {
                // This is a collective model - show as single selectable item with min/max
                val minValue = childEntry.constraints?.find { it.type == "min" }?.value?.toIntOrNull() ?: 0
                // Constraints of any scope count here, unlike the regular path, which only reads
                // "parent" scope. toIntOrNull rejects "2.0", so such a value falls back to 0 or
                // 99.
                val maxValue = childEntry.constraints?.find { it.type == "max" }?.value?.toIntOrNull() ?: 99

                // Check if this collective model is already selected
                val existingSelection = selection.selections?.firstOrNull {
                    // Only the first matching child selection is counted. Matching is by entryId
                    // suffix or by name.
                    it.entryId.endsWith(childEntry.id) || it.name == childEntry.name
                }

                // A missing or unparsable number counts as 0 here. In the regular path below it
                // counts as 1.
                val unitCount = existingSelection?.number?.toIntOrNull() ?: 0
                val isCurrentlySelected = unitCount > 0

                // Build nested weapon options only if squad is currently selected
                val nestedGroups = if (isCurrentlySelected && existingSelection != null) {
                    // Build nested groups from the EXISTING selection tree (preserving user's weapon choices)
                    val groupOptions = existingSelection.selections?.mapNotNull { weaponSelection ->
                        val weaponEntryId = weaponSelection.entryId.substringAfterLast("::")
                        // Weapons are looked up in the shared entries only. A child selection
                        // whose leaf id is not there is dropped by mapNotNull.
                        val weaponEntry = resources.sharedSelectionEntries[weaponEntryId]

                        if (weaponEntry != null) {
                            SelectionOption(
                                id = weaponSelection.entryId,
                                name = weaponSelection.name,
                                selectionName = weaponSelection.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = weaponEntry,
                                isSelected = true,
                                isRequired = true,
                                costs = weaponEntry.costs,
                                profiles = weaponEntry.profiles,
                                rules = resolvedRulesFor(weaponEntry, resources)
                            )
                        } else null
                    } ?: emptyList()

                    // No resolvable weapons gives null rather than an empty "Weapons" group.
                    if (groupOptions.isNotEmpty()) {
                        listOf(
                            SelectionGroup(
                                id = "__model_weapons_${childEntry.id}",
                                name = "Weapons",
                                isEncapsulated = false,
                                options = groupOptions,
                                isRequired = false,
                                nestedGroups = emptyList()
                            )
                        )
                    } else null
                } else null

                // isSelected only compares the count with the minimum. With min 0, a count of 0
                // still gives true.
                builtOptions.add(
                    SelectionOption(
                        id = childEntry.id,
                        name = childEntry.name,
                        type = SelectionOptionType.DIRECT_ENTRY,
                        selectionEntry = childEntry,
                        isSelected = unitCount >= minValue,
                        isRequired = minValue > 0,  // Required if min > 0
                        costs = childEntry.costs,
                        profiles = childEntry.profiles,
                        rules = resolvedRulesFor(childEntry, resources),
                        maxSelections = maxValue,
                        currentCount = unitCount,
                        nestedGroups = nestedGroups
                    )
                )

                // Collective models skip the visibility check that regular entries get further
                // down.
                return@forEach  // Skip regular processing for collective models
            }

            // Regular upgrade/option processing
            // Get constraint values from parent entry level
            val minConstraint = childEntry.constraints?.find { it.type == "min" && it.scope == "parent" }
            // Only "parent"-scoped constraints apply to regular entries. Constraints of other
            // scopes are ignored for min and max.
            val maxConstraint = childEntry.constraints?.find { it.type == "max" && it.scope == "parent" }

            // Min value is simple
            val min = minConstraint?.value?.toIntOrNull() ?: 0

            // Max value: for upgrades, a missing max constraint stays null.
            // For other entries, a missing max defaults to 1.
            if (childEntry.type == "upgrade") {
                ForcesLog.d("  [buildAvailableOptions] Processing upgrade: '${childEntry.name}'")
                ForcesLog.d("    constraints count: ${childEntry.constraints?.size ?: 0}")
                childEntry.constraints?.forEach { cons ->
                    ForcesLog.d("      - type=${cons.type}, value=${cons.value}, scope=${cons.scope}")
                }
                ForcesLog.d("    minConstraint found: ${minConstraint != null}, value=${minConstraint?.value}")
                ForcesLog.d("    maxConstraint found: ${maxConstraint != null}, value=${maxConstraint?.value}")
                ForcesLog.d("    min=$min, will set isRequired=${min > 0}")
            }
            // A missing or unparsable max leaves an upgrade at null, while any other type defaults
            // to 1. The count suffix in selectionName appears only when max > 1, e.g. "Name
            // (2/3)".
            val max = if (childEntry.type == "upgrade") {
                maxConstraint?.value?.toIntOrNull()
            } else {
                maxConstraint?.value?.toIntOrNull() ?: 1
            }

            // Sum the counts of current selections for this entry (a selection without a number counts as 1)
            val currentCount = selection.selections?.filter {
                // All matching selections are summed, and a number that won't parse counts as 1.
                // For example, numbers "2" and "" give 3.
                it.entryId.endsWith(childEntry.id) || it.name == childEntry.name
            }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0

            // Build nested groups for upgrades
            val nestedGroups = if (childEntry.type == "upgrade" && currentCount > 0) {
                // Check if this upgrade has fixed-count models (e.g., "1 model") with weapon options
                val hasFixedCountModels = childEntry.selectionEntries?.any { subEntry ->
                    val subMinConstraint = subEntry.constraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    // A missing max defaults to 0 here, so a model without a max constraint never
                    // counts as fixed-count.
                    val subMaxConstraint = subEntry.constraints?.find { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    // Fixed-count means min == max and both > 0. For example, min 1 and max 1
                    // qualifies, but min 1 and max 2 does not.
                    subEntry.type == "model" && subMinConstraint > 0 && subMinConstraint == subMaxConstraint
                } ?: false

                // Only the first model inside the first matching squad selection supplies the
                // weapons shown for the whole squad.
                if (hasFixedCountModels) {
                    // Find the existing squad selection
                    val existingModelSelection = selection.selections?.firstOrNull {
                        it.entryId.endsWith(childEntry.id) || it.name == childEntry.name
                    }

                    // Extract weapons from the first model of the existing selection if available
                    existingModelSelection?.selections?.firstOrNull()?.let { modelOption ->
                        // Build group from existing model's weapon selections
                        val groupOptions = modelOption.selections?.mapNotNull { weaponSelection ->
                            val weaponEntryId = weaponSelection.entryId.substringAfterLast("::")
                            val weaponEntry = resources.sharedSelectionEntries[weaponEntryId]

                            if (weaponEntry != null) {
                                SelectionOption(
                                    id = weaponSelection.entryId,
                                    name = weaponSelection.name,
                                    selectionName = weaponSelection.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    selectionEntry = weaponEntry,
                                    isSelected = true,
                                    isRequired = true,
                                    costs = weaponEntry.costs,
                                    profiles = weaponEntry.profiles,
                                    rules = resolvedRulesFor(weaponEntry, resources)
                                )
                            } else null
                        } ?: emptyList()

                        // Unlike the collective "Weapons" group, this group is encapsulated and
                        // takes the model selection's name.
                        if (groupOptions.isNotEmpty()) {
                            listOf(
                                SelectionGroup(
                                    id = "__squad_weapons_${childEntry.id}",
                                    name = modelOption.name,  // "1 model" or similar
                                    isEncapsulated = true,
                                    options = groupOptions,
                                    isRequired = false,
                                    nestedGroups = emptyList()
                                )
                            )
                        } else null
                    }
                } else null
            } else null

            // Visibility is checked after the nested groups are built. A hidden entry is dropped
            // even when it is currently selected.
            val isVisibleInitial = isOptionVisible(childEntry)

            // Only add options that are currently visible
            if (isVisibleInitial) {
                // Regular entries need currentCount > 0 to count as selected, so a min of 0 with
                // nothing chosen stays unselected.
                builtOptions.add(
                    SelectionOption(
                        id = childEntry.id,
                        name = childEntry.name,
                        selectionName = if (max != null && max > 1) "${childEntry.name} ($currentCount/$max)" else childEntry.name,
                        type = SelectionOptionType.DIRECT_ENTRY,
                        selectionEntry = childEntry,
                        isSelected = currentCount >= min && currentCount > 0,
                        isRequired = min > 0,  // Required if min > 0
                        costs = childEntry.costs,
                        profiles = childEntry.profiles,
                        rules = resolvedRulesFor(childEntry, resources),
                        maxSelections = max,
                        currentCount = currentCount,
                        nestedGroups = nestedGroups
                    )
                )
            }
        }

        // Add nested entry links from the parent entryLink (for nested items that need to be on top level)
        ForcesLog.d("  [loadSelectionDetails] Processing ${entryLink?.entryLinks?.size ?: 0} nested entryLinks from parent entryLink")
        // Only "selectionEntry" links are handled in this pass. Nested "selectionEntryGroup" links
        // are handled after the direct groups. These options come before the entry's own links in
        // the list.
        entryLink?.entryLinks?.forEach { nestedLink ->
            ForcesLog.d("    Nested EntryLink: name='${nestedLink.name}', type='${nestedLink.type}', targetId='${nestedLink.targetId}'")

            when (nestedLink.type) {
                "selectionEntry" -> {
                    val linkedEntry = resources.let { re ->
                        re.sharedSelectionEntries[nestedLink.targetId]
                    }

                    if (linkedEntry != null) {
                        // For entryLinks, check for constraints on the LINK first, then entry
                        val maxSelections = nestedLink.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
                            ?: linkedEntry.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()  // Check the entry too
                        val minSelections = nestedLink.constraints?.find { it.type == "min" }?.value?.toDoubleOrNull()?.toInt()
                            ?: linkedEntry.constraints?.find { it.type == "min" }?.value?.toDoubleOrNull()?.toInt()  // Check the entry too

                        ForcesLog.d("      LinkedEntry: name='${linkedEntry.name}', type='${linkedEntry.type}'")
                        ForcesLog.d("        Constraints: min=$minSelections, max=$maxSelections")

                        val isVisible = isOptionVisible(linkedEntry, nestedLink)
                        ForcesLog.d("        isVisible: $isVisible")

                        // Selection is decided by targetId membership in selectedIds, not by
                        // counting child selections.
                        if (isVisible) {
                            // Check if already selected
                            val isSelected = selectedIds.contains(nestedLink.targetId)

                            builtOptions.add(
                                SelectionOption(
                                    id = nestedLink.targetId,
                                    name = nestedLink.name,
                                    type = SelectionOptionType.ENTRY_LINK,
                                    entryLink = nestedLink,
                                    selectionEntry = linkedEntry,
                                    isSelected = isSelected,
                                    isRequired = classifier.hasMinConstraint(nestedLink),
                                    costs = linkedEntry.costs,
                                    profiles = linkedEntry.profiles,
                                    rules = resolvedRulesFor(linkedEntry, resources),
                                    maxSelections = maxSelections
                                )
                            )
                            ForcesLog.d("        ✓ Added nested option to list (total options now: ${builtOptions.size})")
                        } else {
                            ForcesLog.d("        ✗ Nested option not visible, skipped")
                        }
                    } else {
                        ForcesLog.d("      ERROR: Could not find linkedEntry for nested targetId='${nestedLink.targetId}'")
                    }
                }
            }
        }

        // Add entry links
        ForcesLog.d("  [loadSelectionDetails] Processing ${selectionEntry.entryLinks?.size ?: 0} entryLinks")
        selectionEntry.entryLinks?.forEach { link ->
            ForcesLog.d("    EntryLink: name='${link.name}', type='${link.type}', targetId='${link.targetId}'")

            when (link.type) {
                "selectionEntry" -> {
                    val linkedEntry = resources.let { re ->
                        re.sharedSelectionEntries[link.targetId]
                    }

                    if (linkedEntry != null) {
                        // For entryLinks, check for constraints on the LINK first, then entry
                        val maxSelections = link.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
                            ?: linkedEntry.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()  // Check the entry too
                        val minSelections = link.constraints?.find { it.type == "min" }?.value?.toDoubleOrNull()?.toInt()
                            ?: linkedEntry.constraints?.find { it.type == "min" }?.value?.toDoubleOrNull()?.toInt()  // Check the entry too

                        ForcesLog.d("      LinkedEntry: name='${linkedEntry.name}', type='${linkedEntry.type}'")
                        ForcesLog.d("        Constraints: min=$minSelections, max=$maxSelections")
                        ForcesLog.d("        Link constraints: ${link.constraints?.map { "${it.type}=${it.value}" }}")
                        ForcesLog.d("        Entry constraints: ${linkedEntry.constraints?.map { "${it.type}=${it.value}" }}")
                        ForcesLog.d("        isSelected: ${selectedIds.contains(link.targetId)}")
                        ForcesLog.d("        costs: ${linkedEntry.costs?.map { "${it.name}=${it.value}" }}")

                        val isVisible = isOptionVisible(linkedEntry, link)
                        ForcesLog.d("        isVisible: $isVisible")

                        if (isVisible) {
                            // Check if selected
                            val isSelected = selectedIds.contains(link.targetId)

                            // Build association groups for models
                            val associationGroups = if (isSelected && link.associations?.isNotEmpty() == true) {
                                // Associations are built only for selected links. The non-empty
                                // check on the line above guards the !!.
                                buildAssociationGroups(link.associations!!)
                            } else null

                            builtOptions.add(
                                SelectionOption(
                                    id = link.targetId,
                                    name = link.name,
                                    type = SelectionOptionType.ENTRY_LINK,
                                    entryLink = link,
                                    selectionEntry = linkedEntry,
                                    isSelected = isSelected,
                                    isRequired = classifier.hasMinConstraint(link),
                                    costs = linkedEntry.costs,
                                    profiles = linkedEntry.profiles,
                                    rules = resolvedRulesFor(linkedEntry, resources),
                                    maxSelections = maxSelections,
                                    nestedGroups = associationGroups
                                )
                            )
                            ForcesLog.d("        ✓ Added option to list (total options now: ${builtOptions.size})")

                            // Surface nested entry groups of selected options
                            if (isSelected && !link.entryLinks.isNullOrEmpty()) {
                                // Groups nested under a selected link are flattened into the same
                                // option list, using the nested link's constraints.
                                link.entryLinks?.forEach { nestedLink ->
                                    if (nestedLink.type == "selectionEntryGroup") {
                                        val nestedGroup = resources.let { re ->
                                            re.sharedSelectionEntryGroups[nestedLink.targetId]
                                        }
                                        if (nestedGroup != null) {
                                            // The group is checked for visibility in the context
                                            // of the containing force as well as the roster and
                                            // the selection.
                                            val isVisible = evaluateOptionVisibilityUseCase.execute(
                                                selectionEntry = null,
                                                entryLink = nestedLink,
                                                selectionEntryGroup = nestedGroup,
                                                roster = rosterContext,
                                                selection = selection,
                                                force = findContainingForce()
                                            )
                                            if (isVisible) {
                                                ForcesLog.d("        → Surfacing nested group '${nestedGroup.name}' (from selected option '${link.name}')")
                                                processSelectionEntryGroup(nestedGroup, builtOptions, selectedIds, constraints = nestedLink.constraints?.toList())
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            ForcesLog.d("        ✗ Option not visible, skipped")
                        }
                    } else {
                        ForcesLog.d("      ERROR: Could not find linkedEntry for targetId='${link.targetId}'")
                    }
                }
                "selectionEntryGroup" -> {
                    ForcesLog.d("      Looking up selectionEntryGroup with targetId='${link.targetId}'")
                    val selectionEntryGroup = resources.let { re ->
                        re.sharedSelectionEntryGroups[link.targetId]
                    }

                    ForcesLog.d("      Group found: ${selectionEntryGroup != null}, name='${selectionEntryGroup?.name}'")

                    if (selectionEntryGroup != null) {
                        // Visibility is judged with the link, so conditions placed on the link
                        // apply as well as those on the group.
                        val isVisible = evaluateOptionVisibilityUseCase.execute(
                            selectionEntry = null,
                            entryLink = link,
                            selectionEntryGroup = selectionEntryGroup,
                            roster = rosterContext,
                            selection = selection,
                            force = findContainingForce()
                        )
                        ForcesLog.d("      Group visible: $isVisible")

                        // The group is wrapped with the link before processing, and the link's
                        // constraints are passed along.
                        if (isVisible) {
                            ForcesLog.d("      Processing selectionEntryGroup: '${selectionEntryGroup.name}'")
                            ForcesLog.d("        selectionEntries count: ${selectionEntryGroup.selectionEntries?.size ?: 0}")
                            ForcesLog.d("        entryLinks count: ${selectionEntryGroup.entryLinks?.size ?: 0}")
                            ForcesLog.d("        selectionEntryGroups count: ${selectionEntryGroup.selectionEntryGroups?.size ?: 0}")

                            // Create linked entry group from the link
                            val linkedGroup: SelectionEntryGroupVO = groupExtractor.asLinkedGroup(selectionEntryGroup, link)

                            // Process the linked entry group
                            processSelectionEntryGroup(linkedGroup, builtOptions, selectedIds, constraints = link.constraints?.toList())
                        } else {
                            ForcesLog.d("      Group not visible, skipping")
                        }
                    } else {
                        ForcesLog.d("      ERROR: Could not find selectionEntryGroup for targetId='${link.targetId}'")
                    }
                }
            }
        }

        // Process direct selectionEntryGroups
        selectionEntry.selectionEntryGroups?.forEach { group ->
            // Evaluate visibility of the group itself first
            val isGroupVisible = evaluateOptionVisibilityUseCase.execute(
                selectionEntry = null,
                entryLink = null,
                selectionEntryGroup = group,
                roster = rosterContext,
                selection = selection,
                force = findContainingForce()
            )

            if (isGroupVisible) {
                // Direct groups carry no link, so no link constraints are passed.
                processSelectionEntryGroup(group, builtOptions, selectedIds)
            }
        }

        // ── [DEBUG-OOB-LOAD] Process nested entryLinks from the parent entryLink ──────────
        // Surface nested selectionEntryGroups linked from the parent entryLink
        if (entryLink != null) {
            // Nested group links from the parent entryLink are processed after the direct groups.
            // Unlike the selected-link case above, they pass no link constraints.
            entryLink.entryLinks?.forEach { nestedLink ->
                ForcesLog.d("[DEBUG-OOB-LOAD] Processing nested entryLink: ${nestedLink.name} (type=${nestedLink.type})")

                when (nestedLink.type) {
                    "selectionEntryGroup" -> {
                        val nestedGroup = resources.let { re ->
                            re.sharedSelectionEntryGroups[nestedLink.targetId]
                        }
                        if (nestedGroup != null) {
                            ForcesLog.d("[DEBUG-OOB-LOAD] Found nested selectionEntryGroup: ${nestedGroup.name}")

                            // Check visibility of the nested group
                            val isVisible = evaluateOptionVisibilityUseCase.execute(
                                selectionEntry = null,
                                entryLink = nestedLink,
                                selectionEntryGroup = nestedGroup,
                                roster = rosterContext,
                                selection = selection,
                                force = findContainingForce()
                            )

                            if (isVisible) {
                                processSelectionEntryGroup(nestedGroup, builtOptions, selectedIds)
                                ForcesLog.d("[DEBUG-OOB-LOAD] Added nested group '${nestedGroup.name}' to options")
                            } else {
                                ForcesLog.d("[DEBUG-OOB-LOAD] Nested group '${nestedGroup.name}' not visible")
                            }
                        } else {
                            ForcesLog.d("[DEBUG-OOB-LOAD] Could not find selectionEntryGroup with id=${nestedLink.targetId}")
                        }
                    }
                }
            }
        }
        // ────────────────────────────────────────────────────────────────────────────────────

        // If no options found, check for direct selection entries (non-group, non-link options)
        if (builtOptions.isEmpty()) {
            // Check for model selection entries that can have upgrades
            if (selectionEntry.selectionEntries?.isNotEmpty() == true) {
                // This fallback runs only when every earlier pass added nothing, including when
                // all children were skipped as mandatory or hidden. It does not reapply the
                // mandatory or collective classification.
                selectionEntry.selectionEntries?.forEach { nestedEntry ->
                    // Filter by visibility constraints
                    if (isOptionVisible(nestedEntry)) {
                        // Check if this entry is already selected
                        val isAlreadySelected = selection.selections?.any {
                            // Only the entryId suffix is matched here; matching by name is not
                            // used.
                            it.entryId.endsWith(nestedEntry.id)
                        } == true

                        // This fallback uses the entry's raw rules instead of resolvedRulesFor.
                        builtOptions.add(
                            SelectionOption(
                                id = nestedEntry.id,
                                name = nestedEntry.name,
                                selectionName = nestedEntry.name,
                                type = SelectionOptionType.DIRECT_ENTRY,
                                selectionEntry = nestedEntry,
                                isSelected = isAlreadySelected,
                                isRequired = classifier.hasMinConstraint(nestedEntry),
                                costs = nestedEntry.costs,
                                profiles = nestedEntry.profiles,
                                rules = nestedEntry.rules
                            )
                        )
                    }
                }
            }
            // Check for entry links that might contain the options
            if (selectionEntry.entryLinks?.isNotEmpty() == true) {
                selectionEntry.entryLinks?.forEach { link ->
                    if (link.type == "selectionEntry") {
                        val linkedEntry = resources.let { re ->
                            re.sharedSelectionEntries[link.targetId]
                        }
                        // Only "selectionEntry" links found in the shared entries are offered, and
                        // only when visible with the link.
                        if (linkedEntry != null && isOptionVisible(linkedEntry, link)) {
                            val isAlreadySelected = selection.selections?.any {
                                it.entryId.endsWith(link.targetId)
                            } == true

                            builtOptions.add(
                                SelectionOption(
                                    id = link.targetId,
                                    name = link.name,
                                    selectionName = link.name,
                                    type = SelectionOptionType.ENTRY_LINK,
                                    entryLink = link,
                                    selectionEntry = linkedEntry,
                                    isSelected = isAlreadySelected,
                                    isRequired = classifier.hasMinConstraint(link),
                                    costs = linkedEntry.costs,
                                    profiles = linkedEntry.profiles,
                                    rules = resolvedRulesFor(linkedEntry, resources)
                                )
                            )
                        }
                    }
                }
            }
        }

        ForcesLog.d("═══════════════════════════════════════════════════════════")
        ForcesLog.d("loadSelectionDetails: Finished building options for '${selection.name}'")
        ForcesLog.d("  Total options built: ${builtOptions.size}")
        builtOptions.forEach { opt ->
            ForcesLog.d("    - ${opt.name} (type=${opt.selectionEntry?.type}, isRequired=${opt.isRequired})")
        }
        ForcesLog.d("═══════════════════════════════════════════════════════════")

        // Every option goes through withModifierPrice before publishing. The state is written
        // once, so observers see a single update with all options.
        _state.value = _state.value.copy(
            modification = selection,
            entry = selectionEntry,
            availableOptions = builtOptions.map { option ->
                withModifierPrice(option)
            },
            selectedOptionIds = selectedIds
        )
    }

}
