package com.selvivia.forcescore.viewmodels

import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.bsparse.vo.AssociationVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.InfoLinkVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionAssociationVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostRehydrator
import com.selvivia.forcescore.modifiers.LiftedMandatoryChildren
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.ModifierEvaluator
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.selvivia.forcescore.utils.SelectionTreeSearch
import com.selvivia.forcescore.utils.UUIDGenerator
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.selvivia.forcescore.validation.ConstraintResolver
import com.selvivia.forcescore.validation.SelectionValidator
import com.selvivia.forcescore.validation.ValidationError
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay
import com.selvivia.forcesmodels.usecases.FetchUnitLoadoutSuggestionsUseCase
import com.selvivia.forcesmodels.warhammer40k.CatalogueAttachments
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments
import kotlin.time.Clock
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Resolve the rules attached to a SelectionEntry.
 *
 * Rules come from two paths:
 *
 *  1. Inline `<rule>` children of `<selectionEntry>`. The bsparse
 *     SelectionEntryVO carries these in its `rules` field.
 *  2. `<infoLink type="rule" targetId="..."/>` children of
 *     `<selectionEntry>` that resolve to shared rules. The bsparse
 *     SelectionEntryVO carries these in its `infoLinks` list.
 *
 * This helper unifies both paths. Returns null when the entry is null or
 * no rules are found.
 */
internal fun resolvedRulesFor(
    entry: SelectionEntryVO?,
    resources: RosterEditingResources
): List<RuleVO>? {
    if (entry == null) return null

    // Inline rules
    val inlineRules = entry.rules?.toList() ?: emptyList()

    // Rules referenced through infoLinks
    val fromInfoLinks = entry.infoLinks
        ?.filterIsInstance<InfoLinkVO>()
        ?.filter { it.type == "rule" }
        ?.mapNotNull { link -> resources.sharedRules[link.targetId] }
        ?: emptyList()

    // Deduplicate by id, falling back to name.
    val seen = HashSet<String>()
    val merged = ArrayList<RuleVO>()
    // Inline rules come first, so on a duplicate key the inline rule is kept and the shared one
    // dropped.
    for (r in inlineRules + fromInfoLinks) {
        // Rules with an empty id are keyed by name, so two such rules with the same name collapse
        // to one.
        val key = r.id.ifEmpty { r.name }
        if (seen.add(key)) merged.add(r)
    }

    // An empty result becomes null, so callers never receive an empty list.
    return if (merged.isNotEmpty()) merged else null
}

@JvmName("resolvedRulesForEntry")
internal fun SelectionEntryVO?.resolvedRulesFor(resources: RosterEditingResources): List<RuleVO>? =
    resolvedRulesFor(this, resources)

open class EditSelectionViewModel(
    var selection: SelectionVO,
    val resources: RosterEditingResources,
    val roster: RosterVO? = null
) : ViewModel() {

    // ══════════════════════════════════════════════════════════════
    // STATE MANAGEMENT - State Flow for reactive updates
    // ══════════════════════════════════════════════════════════════

    private val _state = MutableStateFlow(viewModelScope, EditSelectionState(selection))
    @NativeCoroutinesState
    val state: StateFlow<EditSelectionState> = _state.asStateFlow()

    private val rosterContext = roster

    // ══════════════════════════════════════════════════════════════
    // UTILITY CLASSES - Specialized utilities for specific concerns
    // ══════════════════════════════════════════════════════════════

    private val evaluateOptionVisibilityUseCase =
        EvaluateOptionVisibilityUseCase(resources) { selection }

    private val constraintResolver = ConstraintResolver(resources)
    private val classifier = SelectionEntryClassifier(resources)
    /**
     * This reads the live selection in the same way as the visibility use case.
     */
    private val groupExtractor = SelectionGroupExtractor(resources, classifier) { selection }
    // Pick-count reconciler used by reconciled {} below.
    private val reconciler = SelectionReconciler(resources, evaluateOptionVisibilityUseCase)

    // Re-entrancy guard for the edits reconciled() itself issues.
    private var reconciling = false

    // When false, reconciled() runs edits without diffing pick counts.
    internal var reconcilesEdits = true

    /**
     * Wrap a single user edit. Runs [edit], then reconciles pick counts against a
     * snapshot taken before it and applies the resulting fills as group-option toggles.
     */
    private fun reconciled(edit: () -> Unit) {
        // Nested edits skip both the diff and the price refresh. The outermost reconciled() call
        // refreshes prices once at its end.
        if (reconciling) {
            // Already reconciling: run the nested edit plainly, do not re-diff.
            edit()
            return
        }
        // Reconciliation is off, but displayed prices are still restamped after the edit.
        if (!reconcilesEdits) {
            edit()
            refreshModifierPrices()
            return
        }
        reconciling = true
        try {
            val root = findContainingForce()
            // The root and snapshot are taken before the edit, so reconcile compares against the
            // pre-edit tree.
            val snapshot = reconciler.snapshot(selection, roster, root)
            edit()
            // Counted after the edit, so the comparison below sees only changes the reconciler
            // itself makes, not the user's own edit.
            val before = countSelections(selection)
            val releases = reconciler.reconcile(
                selection,
                snapshot,
                roster,
                root
            )
            val releasedChange = releases.isNotEmpty() ||
                countSelections(selection) != before

            for (r in releases) {
                val o = r.option
                // These are identity checks, not equality, so two equal-looking children are still
                // told apart.
                val atRoot = o.container === selection
                val isDirectChild = (selection.selections ?: emptyList()).any { it === o.container }
                val link = o.link
                // Options below a direct child get a path-qualified id; others use the link or entry id.
                val bareId = if (link != null) "${link.id}::${link.targetId}" else o.entry.id
                // For example, an option two levels down gets "containerId::groupId::entryId". A
                // root-level option with a link gets "linkId::targetId".
                val id = if (!atRoot && !isDirectChild) "${o.container.id}::${o.immediateGroup.id}::${o.entry.id}" else bareId
                // Apply each fill through the regular group-option toggle.
                toggleGroupOption(
                    SelectionOption(
                        id = id,
                        name = link?.name ?: o.entry.name,
                        type = SelectionOptionType.GROUP_OPTION,
                        entryLink = link,
                        selectionEntry = o.entry,
                        selectionEntryGroup = o.immediateGroup,
                        costs = link?.costs ?: o.entry.costs,
                        profiles = o.entry.profiles,
                        parentId = if (isDirectChild) o.container.id else null
                    )
                )
            }

            // Republish the selection only when the count changed without any fills to apply.
            if (releasedChange && releases.isEmpty()) {
                // The revision bump makes this copy unequal to the previous state, so StateFlow
                // emits it even when the selection reference has not changed.
                _state.value = _state.value.copy(
                    selection = selection,
                    revision = _state.value.revision + 1
                )
                reEvaluateUnitCostModifiers()
                loadSelectionDetails()
                analyzeAndInitializeState()
            }
        } finally {
            // This is reset even if the edit throws, so later edits are reconciled again. If it
            // throws, the price refresh below is skipped.
            reconciling = false
        }
        refreshModifierPrices()
    }

    // Re-publish the unified state, then restamp the displayed option prices.
    private fun refreshModifierPrices() {
        val unified = _unifiedState.value
        publishUnifiedState(unified)
        val st = _state.value
        _state.value = st.copy(
            availableOptions = st.availableOptions.map { withModifierPrice(it) }
        )
    }

    /**
     * The root counts as one, and null children count as none. A root with two children, each
     * holding one child, gives 5.
     */
    private fun countSelections(root: SelectionVO): Int {
        return 1 + (root.selections ?: emptyList())
            .sumOf { countSelections(it) }
    }

    fun markSaved() {
        // Returns early so a repeated call publishes nothing.
        if (!_state.value.hasUnsavedChanges) return
        _state.value = _state.value.copy(hasUnsavedChanges = false)
    }

    /**
     * This runs the same checks again, so it does nothing while the feature flag is off.
     */
    fun retryLoadPopularOptions() {
        loadPopularOptions()
    }

    private fun markDirty() {
        // Only the first edit after a save flips the flag.
        if (_state.value.hasUnsavedChanges) return
        _state.value = _state.value.copy(hasUnsavedChanges = true)
    }

    private val _unifiedState = MutableStateFlow(viewModelScope, UnifiedSelectionState())
    @NativeCoroutinesState
    val unifiedState: StateFlow<UnifiedSelectionState> = _unifiedState.asStateFlow()

    private val fetchUnitLoadoutSuggestionsUseCase: FetchUnitLoadoutSuggestionsUseCase by lazy { FetchUnitLoadoutSuggestionsUseCase() }
    private val _popularOptionsState = MutableStateFlow<PopularOptionsUiState>(viewModelScope, PopularOptionsUiState.Hidden)
    @NativeCoroutinesState
    val popularOptionsState: StateFlow<PopularOptionsUiState> = _popularOptionsState.asStateFlow()

    /**
     * This block must stay below every property declaration. It calls methods that use
     * _unifiedState and _popularOptionsState, which would still be uninitialized if it ran
     * earlier.
     */
    init {
        ForcesLog.d("═══════════════════════════════════════════════════════════")
        ForcesLog.d("EditSelectionViewModel.init() - Editing selection: '${selection.name}'")
        ForcesLog.d("  Selection ID: ${selection.id}")
        ForcesLog.d("  Selection type: ${selection.type}")
        ForcesLog.d("  Selection entryId: ${selection.entryId}")
        ForcesLog.d("  Child selections count: ${selection.selections?.size ?: 0}")
        selection.selections?.forEach { child ->
            ForcesLog.d("    - ${child.name} (type=${child.type}, entryId=${child.entryId})")
            if (child.selections?.isNotEmpty() == true) {
                ForcesLog.d("      ↳ Has ${child.selections?.size} nested selections:")
                child.selections?.forEach { grandchild ->
                    ForcesLog.d("        - ${grandchild.name} (type=${grandchild.type})")
                }
            }
        }
        ForcesLog.d("═══════════════════════════════════════════════════════════")
        selection.selections?.forEach { nested ->
            nested.selections?.forEach { sub ->
            }
        }
        loadSelectionDetails()
        analyzeAndInitializeState()
        loadPopularOptions()
    }

    private fun loadPopularOptions() {
        // When the flag is off, the state stays Hidden and no fetch is made.
        if (!RemoteFeatureFlags.isEnabled("ai.unitsuggestions")) return
        // With no game system name, this returns before Loading is set.
        val gameSystem = resources.gameSystem?.name ?: roster?.gameSystemName ?: return
        _popularOptionsState.value = PopularOptionsUiState.Loading
        viewModelScope.coroutineScope.launch {
            try {
                val result = fetchUnitLoadoutSuggestionsUseCase(gameSystem, selection.name)
                // Zero armies or no loadouts hide the panel instead of showing an empty result.
                _popularOptionsState.value =
                    if (result.armiesWithUnit > 0 && result.topLoadouts.isNotEmpty()) {
                        PopularOptionsUiState.Loaded(result.armiesWithUnit, result.topLoadouts)
                    } else {
                        PopularOptionsUiState.Hidden
                    }
            } catch (e: Exception) {
                ForcesLog.d("loadPopularOptions: fetch failed for '${selection.name}': ${e.message}")
                _popularOptionsState.value = PopularOptionsUiState.Error
            }
        }
    }

    /**
     * Builds the editable option list for one roster selection from the catalogue data in resources,
     * and publishes it to _state. Every option is rebuilt from scratch on each call to
     * loadSelectionDetails.
     */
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
                                displayName = weaponSelection.name,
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
                                options = groupOptions,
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
                        currentSelections = unitCount,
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
                                    displayName = weaponSelection.name,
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
                                    options = groupOptions,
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
                        displayName = if (max != null && max > 1) "${childEntry.name} ($currentCount/$max)" else childEntry.name,
                        type = SelectionOptionType.DIRECT_ENTRY,
                        selectionEntry = childEntry,
                        isSelected = currentCount >= min && currentCount > 0,
                        isRequired = min > 0,  // Required if min > 0
                        costs = childEntry.costs,
                        profiles = childEntry.profiles,
                        rules = resolvedRulesFor(childEntry, resources),
                        maxSelections = max,
                        currentSelections = currentCount,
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
                                                entry = null,
                                                link = nestedLink,
                                                group = nestedGroup,
                                                rosterContext = rosterContext,
                                                parentSelection = selection,
                                                containingForce = findContainingForce()
                                            )
                                            if (isVisible) {
                                                ForcesLog.d("        → Surfacing nested group '${nestedGroup.name}' (from selected option '${link.name}')")
                                                processSelectionEntryGroup(nestedGroup, builtOptions, selectedIds, linkConstraints = nestedLink.constraints?.toList())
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
                            entry = null,
                            link = link,
                            group = selectionEntryGroup,
                            rosterContext = rosterContext,
                            parentSelection = selection,
                            containingForce = findContainingForce()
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
                            processSelectionEntryGroup(linkedGroup, builtOptions, selectedIds, linkConstraints = link.constraints?.toList())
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
                entry = null,
                link = null,
                group = group,
                rosterContext = rosterContext,
                parentSelection = selection,
                containingForce = findContainingForce()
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
                                entry = null,
                                link = nestedLink,
                                group = nestedGroup,
                                rosterContext = rosterContext,
                                parentSelection = selection,
                                containingForce = findContainingForce()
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
                                displayName = nestedEntry.name,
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
                                    displayName = link.name,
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
            selection = selection,
            selectionEntry = selectionEntry,
            availableOptions = builtOptions.map { option ->
                withModifierPrice(option)
            },
            selectedOptions = selectedIds
        )
    }

    /**
     * Checks if an item should be visible in the UI.
     */
    private fun isOptionVisible(entry: SelectionEntryVO, link: EntryLinkVO? = null): Boolean {
        return evaluateOptionVisibilityUseCase.execute(
            entry = entry,
            link = link,
            parentSelection = selection,
            rosterContext = rosterContext,
            containingForce = findContainingForce()
        )
    }

    /**
     * Finds the containing Force VO for the current selection.
     */
    private fun findContainingForce(): ForceVO? {
        // The force is searched afresh on every call, so visibility and group extraction always
        // see the current selection id.
        return SelectionTreeSearch.findContainingForce(rosterContext, selection.id)
    }

    /**
     * Delegates to the group extractor with this selection's context.
     */
    private fun processSelectionEntryGroup(
        group: SelectionEntryGroupVO,
        options: MutableList<SelectionOption>,
        selectedIds: Set<String>,
        parentGroupName: String? = null,
        nestedGroupsMap: MutableMap<String, List<SelectionOption>>? = null,
        linkConstraints: List<ConstraintVO>? = null
    ) {
        groupExtractor.processSelectionEntryGroup(
            group,
            options,
            selectedIds,
            parentGroupName,
            nestedGroupsMap,
            linkConstraints,
            selection,
            rosterContext,
            findContainingForce()
        )
    }

    private fun buildAssociationGroups(associations: List<AssociationVO>): List<SelectionGroup> {
        val groups = mutableListOf<SelectionGroup>()

        for (assoc in associations) {
            // Without a childId, only children of type "model" are offered as bearers.
            val childType = assoc.childId ?: "model"
            // A missing or unparseable max becomes 1, which makes the group single-select.
            val maxCount = assoc.max?.toIntOrNull() ?: 1

            // Find valid bearer candidates: child selections matching the association's childId type.
            val modelSelections = selection.selections?.filter { it.type == childType } ?: emptyList()

            // An association with no matching child selections produces no group at all.
            if (modelSelections.isEmpty()) continue

            // Resolve which bearer is currently active. Tracked counts take
            // priority; without them, fall back to the persisted `associations`
            // element on a model child.
            val trackedCounts = _unifiedState.value.selectionCounts
            // Once any tracked count exists for this association, the persisted data is ignored
            // entirely. A key with a count of zero still counts as tracked state, so clearing
            // every bearer is not overridden by the saved bearer.
            val hasTrackedState = trackedCounts.keys.any { it.startsWith("__assoc_bearer_${assoc.id}_") }
            val persistedBearerId = if (hasTrackedState) {
                null
            } else {
                // Scans every child selection and takes the first association entry whose id
                // matches. If several children carry one, only the first `to` is used as the
                // bearer.
                selection.selections
                    ?.flatMap { sel ->
                        sel.associations
                            ?.filter { it.associationId == assoc.id }
                            ?.map { it.to }
                            ?: emptyList()
                    }
                    ?.firstOrNull()
            }

            val options = modelSelections.map { modelSel ->
                val optionId = "__assoc_bearer_${assoc.id}_${modelSel.id}"
                val isSelected = if (hasTrackedState) {
                    (trackedCounts[optionId] ?: 0) > 0
                } else {
                    modelSel.id == persistedBearerId
                }
                SelectionOption(
                    optionId,
                    modelSel.name,
                    modelSel.name,
                    SelectionOptionType.GROUP_OPTION,
                    null,
                    null,
                    null,
                    isSelected,
                    false
                )
            }

            groups.add(
                SelectionGroup(
                    id = "__association_${assoc.id}",
                    name = assoc.name,
                    options = options,
                    minCount = assoc.min?.toIntOrNull(),
                    maxCount = maxCount)
            )

            ForcesLog.d("  [buildAssociationGroups] Created '${assoc.name}' group with ${options.size} model options (persistedBearer=$persistedBearerId)")
        }

        return groups
    }

    private fun resolvedGameSystem(): GameSystem? {
        // The editing resources' game system takes priority over the roster's name. With neither
        // available, the result is null and no attachment support applies.
        val gameSystemName = resources.gameSystem?.name ?: (roster ?: return null).gameSystemName
        return GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)
    }

    private fun supportsLeaderAttachments(): Boolean {
        return when (resolvedGameSystem()) {
            GameSystem.warhammer40k10thEdition -> true
            GameSystem.warhammer40k11thEdition -> true
            else -> false
        }
    }

    /**
     * The catalogue-based rules apply only to 11th edition with the remote flag on. 10th edition
     * and a disabled flag use LeaderAttachments.
     */
    private fun useCatalogueAttachments(): Boolean =
        resolvedGameSystem() == GameSystem.warhammer40k11thEdition &&
            RemoteFeatureFlags.isEnabled("w40k.attachments.catalogue")

    /**
     * A new adapter is built on each access, so it always reads the resources' current shared
     * maps.
     */
    private val attachmentResources: CatalogueAttachments.Resources
        get() = object : CatalogueAttachments.Resources {
            override val sharedSelectionEntries: Map<String, SelectionEntryVO>
                get() = resources.sharedSelectionEntries

            override val sharedAssociations: Map<String, AssociationVO>
                get() = resources.sharedAssociations
        }

    private fun eligibleAttachersForUnit(
        unit: SelectionVO,
        siblings: List<SelectionVO>,
        role: LeaderAttachments.AttachmentRole
    ) = if (useCatalogueAttachments()) {
        CatalogueAttachments.eligibleAttachersForUnit(unit, siblings, role, attachmentResources)
    } else {
        LeaderAttachments.eligibleAttachersForUnit(unit, siblings, role)
    }

    private fun attachmentRoleOf(character: SelectionVO) =
        (if (useCatalogueAttachments()) {
            CatalogueAttachments.attachmentRole(character, attachmentResources)
        } else {
            // When the active rules give no role, the role stored on the character is used.
            LeaderAttachments.attachmentRole(character)
        }) ?: LeaderAttachments.persistedRole(character)

    private fun siblingForceSelections(): List<SelectionVO> =
        findContainingForce()?.selections ?: emptyList()

    private fun buildAttachmentGroup(
        role: LeaderAttachments.AttachmentRole,
        groupId: String,
        optionPrefix: String,
        title: String
    ): SelectionGroup? {
        // Attachment groups exist only when editing a unit and only for game systems that support
        // leaders.
        if (selection.type != "unit") return null
        if (!supportsLeaderAttachments()) return null

        val siblings = siblingForceSelections()
        val eligible = eligibleAttachersForUnit(selection, siblings, role)
        if (eligible.isEmpty()) return null

        val options = eligible.map { character ->
            val characterName = character.customName ?: character.name
            val attachedUnitId = LeaderAttachments.attachedUnitId(character)
            // An attachment to this unit is not "elsewhere". Only an attachment to a different
            // unit disables the option.
            val attachedElsewhereUnitId = attachedUnitId?.takeIf { it != selection.id }
            // If the other unit is not among this force's selections, the option is still disabled
            // but has no reason text.
            val attachedElsewhereUnitName = attachedElsewhereUnitId?.let { otherId ->
                siblings.firstOrNull { it.id == otherId }?.let { it.customName ?: it.name }
            }
            SelectionOption(
                "$optionPrefix${character.id}",
                characterName,
                characterName,
                SelectionOptionType.GROUP_OPTION,
                isSelected = LeaderAttachments.isAttachedTo(character, selection.id),
                costs = listOf(CostVO().apply {
                    name = "pts"
                    // Each character's option shows its full computed cost as a single "pts"
                    // entry.
                    value = calculateSelectionCost(character).toString()
                }),
                profiles = character.profiles?.toList(),
                maxSelections = 1,
                disabled = attachedElsewhereUnitId != null,
                subtitle = attachedElsewhereUnitName?.let { AppCopy.attachedElsewhereLabel(it) }
            )
        }

        return SelectionGroup(
            id = groupId,
            name = title,
            options = options)
    }

    /**
     * Group ids and option prefixes differ between leaders and support, so their option ids never
     * collide for the same character.
     */
    private fun buildLeadersGroup(): SelectionGroup? =
        buildAttachmentGroup(
            role = LeaderAttachments.AttachmentRole.LEADER,
            groupId = "__leaders__",
            optionPrefix = "__leader_",
            title = "Leaders"
        )

    private fun buildSupportGroup(): SelectionGroup? =
        buildAttachmentGroup(
            role = LeaderAttachments.AttachmentRole.SUPPORT,
            groupId = "__support__",
            optionPrefix = "__support_",
            title = "Support"
        )

    private fun buildSelectedIds(): Set<String> =
        SelectionTreeSearch.buildSelectedIds(selection)

    private fun findSelectionByEntryGroupId(groupId: String): SelectionVO? =
        SelectionTreeSearch.findSelectionByEntryGroupId(selection, groupId)

    /**
     * Toggle an association bearer.
     * Support options are resolved as inline options with __assoc_bearer_ prefix.
     * The association is stored on the granting selection.
     */
    private fun toggleAssociationBearer(option: SelectionOption) {
        // Extract association ID and bearer selection ID from the prefixed ID
        // Format: __assoc_bearer_{associationId}_{bearerSelectionId}
        val idWithoutPrefix = option.id.removePrefix("__assoc_bearer_")
        // The limit of 2 splits only at the first underscore, so the association id must contain
        // no underscore while the bearer id may. For example, "__assoc_bearer_a1_sel_9" gives "a1"
        // and "sel_9".
        val parts = idWithoutPrefix.split("_", limit = 2)
        // A malformed id changes nothing, and no reload happens.
        if (parts.size < 2) return
        
        val associationId = parts[0]
        val bearerSelectionId = parts[1]
        
        ForcesLog.d("DEBUG toggleAssociationBearer: ${option.name} (assocId=$associationId, modelSelId=$bearerSelectionId)")
        
        val currentState = _unifiedState.value
        val currentCounts = currentState.selectionCounts
        
        // Remove old bearer selections for this association
        // Find selections with IDs starting with __assoc_bearer_{assocId}_
        val updatedCounts = currentCounts.toMutableMap()
        // This clears every bearer of this association, including the clicked one, so at most one
        // bearer count exists per association. Choosing a new bearer replaces the old one.
        val keysToRemove = currentCounts.keys.filter { it.startsWith("__assoc_bearer_${associationId}_") }
        keysToRemove.forEach { updatedCounts.remove(it) }
        
        // Add new bearer selection (count = 1 since this is a boolean toggle)
        val isCurrentlySelected = currentCounts[option.id]?.let { it > 0 } ?: false
        // The check reads the counts from before the removal. Clicking the current bearer
        // therefore leaves it cleared, which works as a deselect.
        if (!isCurrentlySelected) {
            updatedCounts[option.id] = 1
        }
        
        // Update the GRANTING selection's associations
        // The parent selection that has the granted items matching associationId
        val grantingSelection = selection.selections?.find { sel ->
            // Find the entry link carrying this associationId and match the selection against its target
            val selEntryId = sel.entryId.split("::").lastOrNull() ?: sel.entryId
            // This lookup does not depend on sel, so every sibling is tested against the same
            // first link that carries the association.
            val entryLink = _state.value.selectionEntry?.entryLinks?.find { link ->
                link.associations?.any { it.id == associationId } == true
            }
            // This is a substring match, so a path-style entryId containing the link target still
            // matches.
            entryLink != null && sel.entryId.contains(entryLink.targetId)
        }
        
        // If no granting selection is found, the counts still change but no association is stored.
        if (grantingSelection != null) {
            // When the last association is removed, the list becomes null rather than empty.
            if (isCurrentlySelected) {
                // Deselecting - remove the association from the granting selection
                grantingSelection.associations = grantingSelection.associations
                    ?.filter { it.associationId != associationId }
                    ?.let { ArrayList(it) }
                    ?.takeIf { it.isNotEmpty() }
            } else {
                // Selecting - add/update association on the granting selection
                val newAssociation = SelectionAssociationVO(
                    to = bearerSelectionId,
                    associationId = associationId
                )
                val existingAssociations = grantingSelection.associations ?: ArrayList()
                // Any earlier association with the same id is dropped first, so the granting
                // selection holds one entry per association id.
                val filteredAssociations = ArrayList(existingAssociations.filter { it.associationId != associationId })
                filteredAssociations.add(newAssociation)
                grantingSelection.associations = filteredAssociations
            }
            ForcesLog.d("  Updated associations on '${grantingSelection.name}': ${grantingSelection.associations?.map { "to=${it.to}, assocId=${it.associationId}" }}")
        }
        
        // Update unified state
        publishUnifiedState(
            currentState.copy(
                selectionCounts = updatedCounts,
                lastUpdateTimestamp = Clock.System.now().toEpochMilliseconds()
            )
        )
        
        // Reload and recalculate
        loadSelectionDetails()
        // The details are reloaded before the analysis so that it sees the mutated associations.
        analyzeAndInitializeState()
    }

    // ==================================================
    // ATTACHMENT SYNCHRONIZATION
    // ==================================================
    /**
     * Toggle a character's attachment state for ATTACHABLE armies (Leader- and Support-role).
     *
     * An attached character is detached. Otherwise it is attached to this unit; for 40k 11th edition,
     * characters of the same role already hosted beyond the allowed count are detached first (SWAP).
     */
    private fun toggleAttachment(option: SelectionOption) {
        // An id carries only one of the two prefixes, so stripping both is harmless.
        val characterSelId = option.id.removePrefix("__leader_").removePrefix("__support_")
        // Mutate the stored sibling selection.
        val siblings = siblingForceSelections()
        // An unknown character id returns early, with no mutation and no reload.
        val character = siblings.firstOrNull { it.id == characterSelId } ?: return
        if (LeaderAttachments.isAttachedTo(character, selection.id)) {
            // Detach — only the character the user actually removes is touched.
            LeaderAttachments.detach(character, siblings)
        } else {
            // Attach to this unit. If the unit already hosts its allowed count of this role,
            // SWAP rather than over-assign: return the excess hosted characters to the pool,
            // then take this one in their place. The count comes from the catalogue's
            // "associations"/"max"/<role-ability> constraint, defaulting to 1.
            val role = attachmentRoleOf(character)
            // The SWAP only applies to this game system. In other systems the attach goes ahead
            // without displacing anyone.
            if (resolvedGameSystem() == GameSystem.warhammer40k11thEdition) {
                val entry = _state.value.selectionEntry
                // The cap is the smallest resolved max. A missing, zero or negative value falls
                // back to 1.
                val cap = entry?.constraints
                    ?.filter { it.field == "associations" && it.type == "max" &&
                        it.childName.equals(role?.abilityName, ignoreCase = true) }
                    ?.map {
                        constraintResolver.resolveConstraintValue(it, entry, null, null, rosterContext, emptyList(), null, selection)
                    }
                    ?.minOrNull()
                    ?.takeIf { it > 0 } ?: 1
                // The character being toggled is excluded, so re-attaching never displaces itself.
                val hosted = siblings.filter {
                    it.id != character.id &&
                        LeaderAttachments.attachedUnitId(it) == selection.id &&
                        attachmentRoleOf(it) == role
                }
                // Displace the excess hosted character(s) so the cap holds after this attach.
                hosted.take((hosted.size - (cap - 1)).coerceAtLeast(0)).forEach {
                    // This detaches hosted.size - (cap - 1) characters, in list order. For
                    // example, with cap 2 and 3 hosted, 2 are detached, which leaves 1 plus the
                    // new one. With cap 1 and 1 hosted, 1 is detached.
                    LeaderAttachments.detach(it, siblings)
                }
            }
            // With a role, attach with the catalogue association; otherwise attach by unit id only.
            if (role != null) {
                // The association may be null, in which case the attach records the role without
                // an association id.
                val association = CatalogueAttachments.associationFor(
                    character, selection, role, attachmentResources, siblings
                )
                LeaderAttachments.attach(character, selection, role, association?.id)
            } else {
                LeaderAttachments.attach(character, selection.id)
            }
        }
        ForcesLog.d("[toggleAttachment] '${character.name}' → ${LeaderAttachments.attachedUnitId(character) ?: "detached"}")
        // Regenerate views.
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    /**
     * Find parent group that contains the option's selectionEntryGroup and has includeChildSelections=true.
     * This traverses the selectionEntry hierarchy to find where this group is nested.
     */
    private fun findParentGroupWithIncludeChildSelections(option: SelectionOption): Triple<SelectionEntryGroupVO, Int, List<SelectionEntryGroupVO>>? {
        // The render group is embedded on the option.
        val optionGroup = option.selectionEntryGroup ?: return null
        
        // Search in current selectionEntry's selectionEntryGroups
        _state.value.selectionEntry?.selectionEntryGroups?.forEach { parentGroup ->
            val result = SelectionTreeSearch.searchGroupHierarchyForIncludeChildSelections(parentGroup, optionGroup.id)
            // The first match wins, and the entry's own groups are searched before any link
            // groups.
            if (result != null) return result
        }
        
        // Also check if this is a group nested inside a selectionEntryLink in the force tree
        // (the group belongs to a link, not directly to the selectionEntry)
        val targetId = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        // The link matches either the last "::" segment of entryId or the entry's id.
        val entryLink = resources.rootSelectionEntryLinks.values.find { 
            it.targetId == targetId || it.targetId == _state.value.selectionEntry?.id 
        }
        
        // Only nested links of type "selectionEntryGroup" are followed, and targets that are not
        // registered as shared groups are skipped.
        entryLink?.entryLinks?.forEach { nestedLink ->
            if (nestedLink.type == "selectionEntryGroup") {
                val parentGroup = resources.sharedSelectionEntryGroups[nestedLink.targetId]
                if (parentGroup != null) {
                    val result = SelectionTreeSearch.searchGroupHierarchyForIncludeChildSelections(parentGroup, optionGroup.id)
                    if (result != null) return result
                }
            }
        }
        
        return null
    }

    // Drops every child selection that belongs to any of the nested groups; an empty result
    // leaves the selection list null.
    private fun removeAllSelectionsFromNestedGroups(
        updatedSelection: SelectionVO,
        nestedGroups: List<SelectionEntryGroupVO>
    ) {
        val selectionsToKeep = updatedSelection.selections?.filter { sel ->
            !nestedGroups.any { ng -> classifier.selectionBelongsToGroup(sel, ng) }
        }
        // The kept children are copied into a new ArrayList. If there were no children to begin
        // with, the list stays null.
        updatedSelection.selections =
            if (selectionsToKeep?.isNotEmpty() == true) ArrayList(selectionsToKeep) else null
    }

    /**
     * Finds the group definition and its parent SelectionEntryVO for a given group ID.
     *
     * Searches the groups defined on this entry first, then inside those groups, then
     * the child entries and finally the entries reached through entry links.
     */
    private fun findGroupInEntryTree(
        rootEntry: SelectionEntryVO?,
        targetGroupId: String,
        depth: Int = 0,
        visited: MutableSet<String> = mutableSetOf()
    ): Pair<SelectionEntryVO, SelectionEntryGroupVO>? {
        // Safety: prevent infinite recursion from circular references,
        // including cycles through entry links.
        if (rootEntry == null || depth > 8) return null
        // The visited set is shared by the whole search, so an entry reached along two paths, or
        // through a cycle of links, is searched only once. With the depth cap, at most nine levels
        // (depth 0 to 8) are walked.
        if (!visited.add(rootEntry.id)) return null

        // Looks for the target group inside a group's nested groups and entries
        fun searchGroup(group: SelectionEntryGroupVO): Pair<SelectionEntryVO, SelectionEntryGroupVO>? {
            group.selectionEntryGroups?.forEach { nested ->
                if (nested.id == targetGroupId) {
                    // The pair's first element is always the entry being searched, not the
                    // enclosing group, even when the match sits several groups deep.
                    return Pair(rootEntry, nested)
                }
                searchGroup(nested)?.let { return it }
            }
            group.selectionEntries?.forEach { entry ->
                findGroupInEntryTree(entry, targetGroupId, depth + 1, visited)?.let { return it }
            }
            return null
        }

        // FIRST: Check the groups defined directly on this entry
        rootEntry.selectionEntryGroups?.forEach { group ->
            if (group.id == targetGroupId) {
                return Pair(rootEntry, group)
            }
        }

        // Search inside each of those groups
        rootEntry.selectionEntryGroups?.forEach { group ->
            searchGroup(group)?.let { return it }
        }

        // SECOND: If not found here, traverse child entries
        rootEntry.selectionEntries?.forEach { childEntry ->
            findGroupInEntryTree(childEntry, targetGroupId, depth + 1, visited)?.let { return it }
        }

        // THIRD: Traverse entries reached via links, so groups defined on
        // a linked entry are discoverable.
        rootEntry.entryLinks?.forEach { link ->
            val linkedEntry = resources.sharedSelectionEntries[link.targetId] ?: return@forEach
            // Each link hop counts toward the depth cap. Links whose target is not among the
            // shared entries are skipped.
            findGroupInEntryTree(linkedEntry, targetGroupId, depth + 1, visited)?.let { return it }
        }

        return null
    }

    /**
     * Removes selections of [groupId] from every selection in the tree rooted at [root]
     * except [keep]. Matching is by [SelectionVO.entryGroupId] only, never entry ID.
     */
    private fun pruneStrayGroupMembers(root: SelectionVO, groupId: String, keep: SelectionVO) {
        if (root !== keep) {
            root.selections?.let { children ->
                val retained = children.filter { it.entryGroupId != groupId }
                // The list is replaced only when something was removed, so an untouched selection
                // keeps its original list object.
                if (retained.size != children.size) {
                    ForcesLog.d("  Pruned ${children.size - retained.size} stray selection(s) of group $groupId from '${root.name}'")
                    root.selections = ArrayList(retained)
                }
            }
        }
        // The recursion also descends into keep's children, so only keep's own direct list is
        // spared. Iterating over a copy keeps the walk independent of any reassignment made during
        // it.
        root.selections?.toList()?.forEach { pruneStrayGroupMembers(it, groupId, keep) }
    }

    /**
     * Finds a selection by entry ID.
     * The entryId in SelectionVO has a prefix like "catalogId::entryId", so we use endsWith.
     */
    private fun findSelectionByEntryId(selection: SelectionVO, entryId: String): SelectionVO? {
        // This is a depth-first search that may return the starting selection itself. The first
        // match in child order wins.
        if (selection.entryId.endsWith(entryId)) return selection
        
        selection.selections?.forEach { child ->
            findSelectionByEntryId(child, entryId)?.let { return it }
        }
        return null
    }

    /**
     * Finds a selection by its unique ID.
     */
    private fun findSelectionById(selection: SelectionVO, id: String): SelectionVO? {
        if (selection.id == id) return selection
        
        selection.selections?.forEach { child ->
            findSelectionById(child, id)?.let { return it }
        }
        return null
    }

    private fun findChildContainer(unit: SelectionVO, parentId: String): SelectionVO? {
        // First try by unique ID
        unit.selections?.firstOrNull { it.id == parentId }?.let { return it }
        // Fallback: try by entryId or its suffix
        return unit.selections?.firstOrNull {
            // Exact id matches win over entryId matches, because the id pass runs first across all
            // children.
            it.entryId == parentId ||
                    it.entryId.substringAfterLast("::") == parentId ||
                    it.entryId.endsWith("::$parentId")
        }
    }

    // Finds the child SelectionVO of the parent option that owns the group containing this option.
    // The group's parentOptionId is matched against the part of each child's entryId after the
    // last "::".
    private fun findParentOptionSelection(
        option: SelectionOption,
        updatedSelection: SelectionVO
    ): SelectionVO? {
        // Find the group that contains this option (top-level or nested)
        val ownerGroup = _unifiedState.value.detectedGroups.firstOrNull { group ->
            if (group.parentOptionId == null) {
                // A group without a parentOptionId is never treated as the owner, even if it
                // contains the option.
                return@firstOrNull false
            }
            if (group.options.any { it.id == option.id }) {
                return@firstOrNull true
            }
            group.nestedGroups.any { nested -> nested.options.any { it.id == option.id } }
        }

        // Null when no group with a parent option holds this option, for example a top-level
        // option.
        val parentOptionId = ownerGroup?.parentOptionId ?: return null

        // Match on the suffix after the last "::" of the entryId.
        val result = updatedSelection.selections?.firstOrNull { sel ->
            sel.entryId.split("::").last() == parentOptionId
        }
        ForcesLog.d("[findParentOptionSelection] parentOptionId=$parentOptionId → found=${result?.name}")
        return result
    }

    /**
     * Every toggle path runs inside reconciled, so state is reconciled once after the mutation,
     * whichever branch handles it.
     */
    fun toggleOption(option: SelectionOption) = reconciled { toggleOptionUnreconciled(option) }

    private fun toggleOptionUnreconciled(option: SelectionOption) {
        // Disabled options return before markDirty, so ignoring a tap never marks the roster
        // dirty.
        if (option.disabled) {
            ForcesLog.d("[toggleOption] ignoring disabled option '${option.name}' id=${option.id}")
            return
        }
        markDirty()
        ForcesLog.d("[toggleOption] option='${option.name}' id=${option.id} type=${option.type} parentId=${option.parentId} isSelected=${option.isSelected}")
        
        // The synthetic id prefixes are checked first, so those options are routed by id
        // regardless of their parentId or type.
        when {
            option.id.startsWith("__assoc_bearer_") -> {
                ForcesLog.d("[toggleOption] → toggleAssociationBearer")
                toggleAssociationBearer(option)
            }
            option.id.startsWith("__leader_") || option.id.startsWith("__support_") -> {
                ForcesLog.d("[toggleOption] → toggleAttachment")
                toggleAttachment(option)
            }
            // Group options that have a parentId skip this branch and still go through the group
            // handling below.
            option.parentId != null && option.type != SelectionOptionType.GROUP_OPTION -> {
                ForcesLog.d("[toggleOption] → toggleChildSelection (parentId=${option.parentId}, type=${option.type})")
                toggleChildSelection(option)
            }
            else -> {
                when (option.type) {
                    SelectionOptionType.GROUP_OPTION -> {
                        // Check maxSelections: if > 1, use the standard toggle
                        val maxSel = getMaxSelections(option)
                        
                        // Any limit of 1 or less, including 0, takes the single-choice path.
                        if (maxSel > 1) {
                            ForcesLog.d("[toggleOption] → handleStandardToggle (GROUP_OPTION, maxSelections=$maxSel)")
                            handleStandardToggle(option)
                        } else {
                            ForcesLog.d("[toggleOption] → toggleGroupOption (GROUP_OPTION, maxSelections=$maxSel)")
                            toggleGroupOption(option)
                        }
                    }
                    SelectionOptionType.CHILD_SELECTION -> if (option.isSelected) {
                        removeOption(option)
                    } else {
                        addOption(option)
                    }
                    else -> if (option.isSelected) {
                        removeOption(option)
                    } else {
                        addOption(option)
                    }
                }
            }
        }
    }

    private fun toggleChildSelection(option: SelectionOption) {
        if (option.isSelected) {
            removeChildOption(option)
        } else {
            addChildOption(option)
        }
    }

    private fun addChildOption(option: SelectionOption) {
        val childEntry = option.selectionEntry ?: return
        val parentSelectionId = option.parentId ?: return
        // The id is read as "prefix::entry", so "p1::e7" gives "e7"; an id with no "::" is used
        // whole.
        val childEntryId = option.id.substringAfter("::")
        // copy() is shallow, so nested selections in nextState are the same objects the current
        // state holds.
        var nextState = _state.value.selection.copy()
        val parentSelectionObj = findChildContainer(nextState, parentSelectionId)
        val catalogue = resources.catalogue
        // The constructor path needs both a catalogue and an entry link; otherwise a bare
        // selection is built with number "1" and entryId "parent::child".
        val subSelection = if (catalogue != null && option.entryLink != null) {
            SelectionConstructor.construct(
                option.entryLink,
                resources,
                childEntry,
                catalogue,
                resources.linked,
            ).apply {
                entryGroupId = option.selectionEntryGroup?.id
            }
        } else {
            SelectionVO(
                id = generateId(),
                entryId = "$parentSelectionId::$childEntryId",
                name = childEntry.name,
                number = "1",
                type = childEntry.type,
                costs = childEntry.costs?.let { ArrayList(it) },
                entryGroupId = option.selectionEntryGroup?.id,
                profiles = childEntry.profiles,
                rules = childEntry.rules,
            )
        }
        // Scaling happens before the child is attached, and only when a parent container was
        // found.
        if (parentSelectionObj != null) {
            scaleFreshWeaponToCard(subSelection, parentSelectionObj)
        }
        if (parentSelectionObj != null) {
            val currentChildren = parentSelectionObj.selections ?: ArrayList()
            parentSelectionObj.selections = ArrayList(currentChildren + subSelection)

            // Gives the top level a new list instance even though only a nested list changed.
            nextState.selections = ArrayList(nextState.selections ?: ArrayList())
        } else {
            // With no matching container, the child goes into the top-level selections instead.
            val currentSelections = nextState.selections ?: ArrayList()
            nextState = nextState.copy(selections = ArrayList(currentSelections + subSelection))
        }

        _state.value = _state.value.copy(
            selection = nextState,
            availableOptions = _state.value.availableOptions.map { opt ->
                if (opt.id == option.id) opt.copy(isSelected = true) else opt
            },
        )
        // The field is kept equal to the state before the three recomputations run, in this order.
        selection = nextState

        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    private fun removeChildOption(option: SelectionOption) {
        val parentSelectionId = option.parentId ?: return
        val targetEntryId = option.selectionEntry?.id ?: option.entryLink?.targetId ?: return

        var nextState = _state.value.selection.copy()

        val parentSelectionObj = findChildContainer(nextState, parentSelectionId)
        if (parentSelectionObj != null) {
            val currentChildren = parentSelectionObj.selections ?: ArrayList()
            parentSelectionObj.selections = ArrayList(currentChildren.filterNot {
                // Removes every child whose entryId ends with the target id, including the
                // "parent::target" form.
                it.entryId.endsWith(targetEntryId) || it.entryId.endsWith("::$targetEntryId")
            })

            nextState.selections = ArrayList(nextState.selections ?: ArrayList())
        } else {
            // Rebuilds the "parent::child" entryId used by the fallback in addChildOption.
            val entryIdToFind = "$parentSelectionId::${option.id.substringAfter("::")}"
            val selectionsToKeep = nextState.selections?.filterNot {
                it.entryId == entryIdToFind ||
                        it.entryId.endsWith("::${option.id.substringAfter("::")}")
            }
            // An empty remainder is stored as null
            nextState = nextState.copy(
                selections = if (selectionsToKeep != null && selectionsToKeep.isNotEmpty()) {
                    ArrayList(selectionsToKeep)
                } else {
                    null
                }
            )
        }

        _state.value = _state.value.copy(
            selection = nextState,
            availableOptions = _state.value.availableOptions.map { opt ->
                if (opt.id == option.id) opt.copy(isSelected = false) else opt
            },
        )
        selection = nextState

        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    private fun handleStandardToggle(option: SelectionOption) {
        var nextState = _state.value.selection.copy()

        // Counts as selected if any entryId ends with the option id; only the first such match is
        // removed.
        val isCurrentlySelected = nextState.selections?.any { it.entryId.endsWith(option.id) } ?: false

        if (isCurrentlySelected) {
            val selectionToRemove = nextState.selections?.firstOrNull {
                it.entryId.endsWith(option.id)
            }
            if (selectionToRemove != null) {
                nextState = nextState.copy(
                    selections = ArrayList(
                        (nextState.selections ?: ArrayList())
                            .filter { it.id != selectionToRemove.id }
                    )
                )
            }
            _state.value = _state.value.copy(selection = nextState)

        } else {
            // Without a selection entry nothing is added, but the state is still reassigned and
            // recomputed.
            if (option.selectionEntry != null) {
                val newSelection = createSelectionFromOption(option)

                nextState = nextState.copy(
                    selections = ArrayList((nextState.selections ?: ArrayList()) + newSelection)
                )
            }
            _state.value = _state.value.copy(selection = nextState)
        }

        selection = nextState

        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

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
            option.copy(costs = resolvedCosts)
        } else {
            option
        }
    }

    // Rebuilds the groups (and their nested groups) with every option priced by its modifiers
    private fun withModifierPrices(groups: List<SelectionGroup>): List<SelectionGroup> {
        return groups.map { group ->
            group.copy(
                options = group.options.map { option ->
                    val priced = withModifierPrice(option)
                    // Options without nested groups are returned as priced; those with them get
                    // their nested groups priced too.
                    priced.nestedGroups?.let { priced.copy(nestedGroups = withModifierPrices(it)) } ?: priced
                },
                nestedGroups = withModifierPrices(group.nestedGroups)
            )
        }
    }

    // Marks model-group containers that can offer one more model group
    private fun withModelGroupSplitOffers(groups: List<SelectionGroup>): List<SelectionGroup> {
        return groups.map { group ->
            group.copy(
                nestedGroups = if (group.nestedGroups.isEmpty()) group.nestedGroups
                else withModelGroupSplitOffers(group.nestedGroups),
                canAddModelGroup = group.isModelGroupContainer && canOfferAnotherModelGroup(group)
            )
        }
    }

    private fun canOfferAnotherModelGroup(group: SelectionGroup): Boolean {
        if (group.modelGroupEntryId == null) return false

        // Some row must hold a weapon picker with more than one real choice
        val hasWeaponChoice = {
            group.modelGroupSelections.any { row ->
                row.selectableWeapons.any { picker ->
                    picker.options.count { it.selectionEntry != null } > 1
                }
            }
        }

        // A fixed-count split never changes the total, so a new group can only be carved out of a
        // row that still holds more than one model.
        if (group.isFixedCountSplit) {
            return group.modelGroupSelections.any { it.count > 1 } && hasWeaponChoice()
        }

        // Without a cap there is no room to check, so no offer is made. Example: cap 10, 8 models
        // already placed, group min 3 gives 8 + 3 = 11 > 10, so no offer.
        val cap = group.maxCount ?: return false
        val models = group.modelGroupSelections.sumOf { it.count }
        // A missing or zero group minimum still counts as one model, since a new group holds at
        // least one.
        val smallestGroup = maxOf(1, group.modelGroupMin ?: 1)
        if (models + smallestGroup > cap) return false
        // The weapon scan runs last, only after the cheaper count checks pass.
        return hasWeaponChoice()
    }

    private fun computeValidationIssues(): List<ValidationError> {
        // Any exception during validation yields no issues instead of failing the screen; the
        // message is only logged.
        return try {
            val force = findContainingForce()
            val result = SelectionValidator(resources).validate(
                selection,
                null,
                force,
                rosterContext
            )
            result.allIssues
        } catch (e: Exception) {
            ForcesLog.d("[EditSelectionViewModel] validation failed: ${e.message}")
            emptyList()
        }
    }

    private fun detectSelectionGroups(): Pair<List<SelectionGroup>, List<SelectionOption>> {
        // The extractor gets this class's own max-selection rules, so groups and single options are
        // classified the same way.
        return groupExtractor.detectSelectionGroups(
            selection,
            _state.value.selectionEntry,
            state.value.availableOptions,
            rosterContext,
            findContainingForce(),
            ::getMaxSelections
        )
    }

    // A model belongs to a composition pool when its entry group holds at least two model
    // entries, counted directly or through selectionEntry links to shared entries.
    private fun isInModelPool(option: SelectionOption): Boolean {
        val group = option.selectionEntryGroup ?: return false
        var modelEntries = 0
        // Links whose target is not among the shared entries are not counted. Example: one direct
        // model entry plus one linked shared model gives 2, a pool.
        group.selectionEntries?.forEach { if (it.type == "model") modelEntries++ }
        group.entryLinks?.filter { it.type == "selectionEntry" }?.forEach { link ->
            val target = resources.sharedSelectionEntries[link.targetId]
            if (target?.type == "model") modelEntries++
        }
        return modelEntries >= 2
    }

    internal fun getControlType(option: SelectionOption): SelectionControlType {
        ForcesLog.d("\n[getControlType] Checking control type for option: '${option.name}'")
        ForcesLog.d("  entryType: ${option.selectionEntry?.type}")
        ForcesLog.d("  isRequired: ${option.isRequired}")
        ForcesLog.d("  collective: ${option.selectionEntry?.collective}")

        // Check for collective model entries (e.g., crew, warriors)
        // These should always be counters for variable model sizes
        if (option.selectionEntry?.collective == "true" && option.selectionEntry?.type == "model") {
            ForcesLog.d("  → COUNTER (collective model)")
            return SelectionControlType.COUNTER
        }

        // Fixed-count model: a required model entry whose min equals max can't be
        // counted or toggled, so it is shown read-only with its committed amount.
        if (option.selectionEntry?.type == "model" && option.isRequired) {
            // This runs before the pool rule, so a fixed-count model inside a pool stays
            // read-only.
            val min = getMinSelections(option)
            val max = getMaxSelections(option)
            // min > 0 keeps a 0..0 entry out of this rule.
            if (min > 0 && min == max) {
                ForcesLog.d("  → READONLY (fixed-count model: min=$min, max=$max)")
                return SelectionControlType.READONLY
            }
        }

        // Composition-pool model: a model whose entry group holds several models is
        // always a counter, even when it is single-valued.
        if (option.selectionEntry?.type == "model" && isInModelPool(option)) {
            ForcesLog.d("  → COUNTER (model in a composition pool)")
            return SelectionControlType.COUNTER
        }

        // Required upgrade choices ("Include one of:")
        if (option.selectionEntry?.type == "upgrade" && option.isRequired) {
            // Required upgrades always return here, so they never reach the max-count or group
            // rules. Example: min 1, max 3 is a counter; min 1, max 1 is read-only.
            val min = getMinSelections(option)
            val max = getMaxSelections(option)

            ForcesLog.d("═══════════════════════════════════════════════════════════")
            ForcesLog.d("getControlType: Required upgrade check for '${option.name}'")
            ForcesLog.d("  type: ${option.selectionEntry.type}")
            ForcesLog.d("  isRequired: ${option.isRequired}")
            ForcesLog.d("  minSelections: $min")
            ForcesLog.d("  maxSelections: $max")
            ForcesLog.d("  min < max: ${max > min}")

            // If max > min, this is a required choice with multiple options → COUNTER
            // Otherwise, this is an exact requirement → READONLY
            if (max > min) {
                ForcesLog.d("  → Returning COUNTER (can vary)")
                ForcesLog.d("═══════════════════════════════════════════════════════════")
                return SelectionControlType.COUNTER
            }
            ForcesLog.d("  → Returning READONLY (exact requirement)")
            ForcesLog.d("═══════════════════════════════════════════════════════════")
            return SelectionControlType.READONLY
        }

        // Variable-count selections: anything that allows more than one is a counter
        val maxSelections = getMaxSelections(option)
        ForcesLog.d("  Checking variable-count logic: maxSelections=$maxSelections")
        // Only options that did not match any earlier rule reach this check.
        if (maxSelections > 1) {
            ForcesLog.d("  → COUNTER (maxSelections > 1)")
            return SelectionControlType.COUNTER
        }
        ForcesLog.d("  Variable-count check failed (maxSelections <= 1), continuing...")

        // Group-based control types
        val finalControlType = when {
            // At this point max is at most 1, so a required option is a single fixed pick.
            option.isRequired -> SelectionControlType.READONLY
            isInMutuallyExclusiveGroup(option) -> SelectionControlType.RADIO
            else -> SelectionControlType.CHECKBOX
        }
        ForcesLog.d("  → Final control type: $finalControlType")
        return finalControlType
    }

    /**
     * View model for editing a selection.
     */
    /**
     * Checks whether an option is a career stat option.
     * Career stat options are upgrade options with no max constraint,
     * 0 cost, no parent-scoped min constraint, and not within a group that has a max constraint.
     */
    fun isCareerStatOption(option: SelectionOption): Boolean {
        // A null selectionEntry fails this type check, so an option with only an entry link is
        // never a career stat option.
        return option.selectionEntry?.type == "upgrade" &&
                option.maxSelections == null &&
                option.selectionEntry?.constraints?.none { it.type == "max" } != false &&
                option.entryLink?.constraints?.none { it.type == "max" } != false &&
                option.costs?.all { cost -> cost.value.toDoubleOrNull() == 0.0 || cost.value == "0" } != false &&
                option.selectionEntry?.constraints?.any { it.type == "min" && it.scope == "parent" } != true &&
                (option.selectionEntryGroup == null || option.selectionEntryGroup.constraints?.none { it.type == "max" } != false)
    }

    /**
     * Checks whether an option is in a mutually exclusive group.
     * A group counts as mutually exclusive when its max constraint is 1.
     */
    fun isInMutuallyExclusiveGroup(option: SelectionOption): Boolean {
        if (option.selectionEntryGroup == null) return false
        val maxConstraint = option.selectionEntryGroup.constraints?.find { it.type == "max" }
        val maxValue = maxConstraint?.value?.toDoubleOrNull()?.toInt()
        val minConstraint = option.selectionEntryGroup.constraints?.find { it.type == "min" }
        val minValue = minConstraint?.value?.toDoubleOrNull()?.toInt()
        
        // Only a max of exactly 1 makes a group exclusive. A max of "1.0" also counts.
        return maxValue == 1
    }

    /**
     * Gets the minimum selections for a group that this option belongs to.
     */
    fun getGroupMinSelections(option: SelectionOption): Int? {
        if (option.selectionEntryGroup == null) return null
        val minConstraint = option.selectionEntryGroup.constraints?.find { it.type == "min" }
        val minValue = minConstraint?.value?.toDoubleOrNull()?.toInt()
        
        if (option.selectionEntryGroup.name.contains("Turret", ignoreCase = true)) {
        }
        
        return minValue
    }

    /**
     * Gets the maximum selections for a group that this option belongs to.
     */
    fun getGroupMaxSelections(option: SelectionOption): Int? {
        if (option.selectionEntryGroup == null) return null
        val maxConstraint = option.selectionEntryGroup.constraints?.find { it.type == "max" }
        val maxValue = maxConstraint?.value?.toDoubleOrNull()?.toInt()
        
        if (option.selectionEntryGroup.name.contains("Turret", ignoreCase = true)) {
            option.selectionEntryGroup.constraints?.forEach { constraint ->
            }
        }
        
        return maxValue
    }

    /**
     * Gets the current number of selections in a group that this option belongs to.
     */
    fun getGroupCurrentSelections(option: SelectionOption): Int {
        if (option.selectionEntryGroup == null) return 0
        
        // Count selections made directly on the parent selection
        val selectionSelections = selection.selections?.sumOf { sel ->
            val matchesGroupId = sel.entryGroupId == option.selectionEntryGroup.id
            // A nested id such as "a::b" counts toward the group when an available option in the
            // same group has an id ending in "b".
            val matchesNestedGroup = sel.entryId.contains("::") && 
                _state.value.availableOptions.any { 
                    it.id.endsWith(sel.entryId.substringAfterLast("::")) && 
                    it.selectionEntryGroup?.id == option.selectionEntryGroup.id
                }
            (if (matchesGroupId || matchesNestedGroup) (sel.number.toIntOrNull() ?: 1) else 0)
        } ?: 0
        
        // Count selections made on options within the group
        val optionSelections = _state.value.availableOptions.count { 
            // Child selections are left out of this count.
            it.selectionEntryGroup?.id == option.selectionEntryGroup.id && 
            it.isSelected && 
            it.type != SelectionOptionType.CHILD_SELECTION
        }
        
        // Both counts can describe the same picks, so the larger one is used instead of their sum.
        // For example, two recorded selections plus two selected options gives 2, not 4.
        return maxOf(selectionSelections, optionSelections)
    }

    /**
     * Gets the minimum number of selections required for an option.
     */
    fun getMinSelections(option: SelectionOption): Int {
        // Check constraint modifiers first
        val modifiedMin = resolveMinConstraintWithModifiers(option)
        // A modified value, when one resolves, overrides every raw constraint below.
        if (modifiedMin != null) {
            return modifiedMin
        }
        
        // Check selection entry constraints
        val entryMinConstraint = option.selectionEntry?.constraints?.find { it.type == "min" && it.scope == "parent" }
        if (entryMinConstraint != null) {
            // Values are parsed as doubles and then truncated, so "2.0" gives 2 and "1.5" gives 1.
            // A non-numeric value gives 0.
            return entryMinConstraint.value.toDoubleOrNull()?.toInt() ?: 0
        }
        
        // Check entry link constraints
        val linkMinConstraint = option.entryLink?.constraints?.find { it.type == "min" && it.scope == "parent" }
        if (linkMinConstraint != null) {
            return linkMinConstraint.value.toDoubleOrNull()?.toInt() ?: 0
        }
        
        // Default to 0 (optional selection)
        return 0
    }

    /**
     * Gets the maximum number of selections allowed for an option.
     */
    fun getMaxSelections(option: SelectionOption): Int {
        // Special case: Career Stat options are unlimited
        if (isCareerStatOption(option)) {
            // This check runs before the modifiers, so a career stat option stays unlimited
            // whatever modifiers apply.
            return Int.MAX_VALUE
        }
        
        // Check constraint modifiers first
        val modifiedMax = resolveMaxConstraintWithModifiers(option)
        if (modifiedMax != null) {
            return modifiedMax
        }
        
        // Use the maxSelections from the SelectionOption if available
        if (option.maxSelections != null) {
            // maxSelections takes priority over the raw entry and link constraints.
            return option.maxSelections
        }
        
        // Check selection entry constraints
        val entryMaxConstraint = option.selectionEntry?.constraints?.find { it.type == "max" }
        if (entryMaxConstraint != null) {
            // An unparsable max value falls back to 1, not to unlimited.
            val maxValue = entryMaxConstraint.value.toDoubleOrNull()?.toInt() ?: 1
            return maxValue
        }
        
        // Check entry link constraints
        val linkMaxConstraint = option.entryLink?.constraints?.find { it.type == "max" }
        if (linkMaxConstraint != null) {
            val maxValue = linkMaxConstraint.value.toDoubleOrNull()?.toInt() ?: 1
            return maxValue
        }
        
        // Default based on option type
        return if (option.selectionEntry?.type == "upgrade") {
            // Upgrades are unlimited unless they're in a group
            if (option.selectionEntryGroup == null) Int.MAX_VALUE else 1
        } else {
            // Other options default to 1
            1
        }
    }

    /**
     * Resolves the max constraint of an option with its modifiers applied.
     * The entry link's max constraint takes precedence over the selection entry's.
     */
    private fun resolveMaxConstraintWithModifiers(option: SelectionOption): Int? {
        // When the link has a max, the entry's own max is never consulted.
        val linkMaxConstraint = option.entryLink?.constraints?.find { it.type == "max" }
        if (linkMaxConstraint != null) {
            return resolveConstraintIfModified(linkMaxConstraint, option.selectionEntry, option.entryLink)
        }
        
        // Returning null when no max exists lets getMaxSelections fall through to its defaults.
        val maxConstraint = option.selectionEntry?.constraints?.find { it.type == "max" } ?: return null
        return resolveConstraintIfModified(maxConstraint, option.selectionEntry, option.entryLink)
    }

    /**
     * Resolve min constraint value considering modifiers.
     */
    private fun resolveMinConstraintWithModifiers(option: SelectionOption): Int? {
        // Check entryLink constraints first
        val linkMinConstraint = option.entryLink?.constraints?.find {
            // Only the first "min" constraint with scope "parent" is used. A link constraint takes
            // precedence, and the entry's constraint is never consulted when the link has one.
            it.type == "min" && it.scope == "parent"
        }
        if (linkMinConstraint != null) {
            return resolveConstraintIfModified(linkMinConstraint, option.selectionEntry, option.entryLink)
        }

        // Then check selectionEntry constraints
        val entryMinConstraint = option.selectionEntry?.constraints?.find {
            it.type == "min" && it.scope == "parent"
        }
        if (entryMinConstraint != null) {
            return resolveConstraintIfModified(entryMinConstraint, option.selectionEntry, option.entryLink)
        }

        return null
    }

    private fun resolveConstraintMax(
        constraint: ConstraintVO?,
        entry: SelectionEntryVO?,
        link: EntryLinkVO?
    ): Int? {
        // A null entry yields null here without calling the resolver, even though
        // resolveConstraintIfModified itself accepts a null entry.
        if (constraint == null || entry == null) return null
        return resolveConstraintIfModified(constraint, entry, link)
    }

    /**
     * Constraint resolution via ConstraintResolver, in the context of the
     * current selection, its force and the roster.
     */
    private fun resolveConstraintIfModified(
        constraint: ConstraintVO,
        entry: SelectionEntryVO?,
        link: EntryLinkVO?
    ): Int? {
        return constraintResolver.resolveConstraintValueIfModified(
            constraint = constraint,
            selectionEntry = entry,
            link = link,
            parentSelection = selection,
            force = findContainingForce(),
            roster = rosterContext ?: com.selvivia.bsparse.vo.rosters.RosterVO(),
            ancestorSelections = listOf(selection),
            selfSelection = selfSelectionFor(entry)
        )
    }

    private fun selfSelectionFor(entry: SelectionEntryVO?): SelectionVO? {
        val entryId = entry?.id ?: return null

        // The selection counts as its own "self" when the last segment of its entryId equals the
        // entry id. Otherwise the tree is searched.
        return if (selection.entryIdSegments().lastOrNull() == entryId) {
            selection
        } else {
            selfSelectionForFind(entryId, selection)
        }
    }

    /**
     * Get the count of a specific option already selected in this selection tree.
     */
    fun getSelectionCount(optionId: String): Int {
        // First check tracked additions this session (for immediate UI feedback)
        val option = findOptionById(optionId)
        // The stepper flag is true when step parses as an integer, and here it only controls
        // logging.
        val isStepper = option?.selectionEntry?.step?.toIntOrNull() != null
        val trackedCount = _unifiedState.value.selectionCounts[optionId]
        if (isStepper) ForcesLog.d("[STEP-COUNT] getSelectionCount('$optionId') trackedCount=$trackedCount parentId=${option?.parentId}")
        // A tracked count, even 0, overrides whatever the live tree holds for this option.
        if (trackedCount != null) {
            if (isStepper) ForcesLog.d("[STEP-COUNT]   → returning trackedCount=$trackedCount")
            if (option?.name?.contains("Plasma", ignoreCase = true) == true)
                ForcesLog.d("[getSelectionCount] Plasma rifle: returning trackedCount=$trackedCount")
            return trackedCount
        }

        // Compute from live selection tree
        // Determine the correct container and entryId for nested selections.
        val entryLink = option?.entryLink
        // An id made of the option's own link id and target id is not read as "parentId::childId",
        // so it never yields a parent prefix.
        val isOwnLinkId = entryLink?.let { optionId == "${it.id}::${it.targetId}" } ?: false
        val parentId = option?.parentId ?: run {
            if (optionId.contains("::") && !isOwnLinkId) {
                val prefix = optionId.substringBefore("::")
                // Prefixes starting with "__" are never treated as parent ids.
                if (!prefix.startsWith("__")) prefix else null
            } else null
        }

        val searchContainer = if (parentId != null) {
            // The container lookup tries a child's id first, then its entryId. If neither matches,
            // it falls back to the selection itself, so it never ends as null.
            selection.selections?.find { it.id == parentId }
                ?: selection.selections?.find { sel ->
                    // Match by raw entryId, exact suffix, or suffix after last "::"
                    // Use exact match or ends-with to avoid substring confusion
                    // (e.g., "8eb8-...__UUID" contains "b834-...__UUID" as substring)
                    sel.entryId == parentId || sel.entryId.endsWith(parentId)
                        || sel.entryId.substringAfterLast("::") == parentId
                }
                ?: selection
        } else selection

        // Use full suffix "selfId::targetId" when option has an entryLink,
        // since group selections store entryId as "selfId::targetId".
        val searchEntryId = if (optionId.contains("::")) optionId.substringAfterLast("::") else optionId
        val linkTargetId = entryLink?.targetId
        val linkId = entryLink?.id
        val linkSuffix = if (linkId != null && linkTargetId != null) "$linkId::$linkTargetId" else null
        // A link suffix is used only when both the link id and the target id are known. Otherwise
        // the last "::" segment of the option id is matched against entryId or id.
        val matchingSelections = if (linkSuffix != null) {
            searchContainer.selections?.filter { it.entryId.endsWith(linkSuffix) } ?: emptyList()
        } else {
            searchContainer.selections?.filter { it.entryId.endsWith(searchEntryId) || it.id == searchEntryId } ?: emptyList()
        }
        // A selection whose number is not an integer counts as 1.
        val rawCount = matchingSelections.sumOf { it.number.toIntOrNull() ?: 1 }
        if (isStepper) {
            ForcesLog.d("[STEP-COUNT]   computed via tree: searchContainer=${searchContainer.name}(id=${searchContainer.id}) searchEntryId=$searchEntryId matches=${matchingSelections.size} rawCount=$rawCount")
            matchingSelections.forEach { ForcesLog.d("[STEP-COUNT]     matched: ${it.name} entryId=${it.entryId} number=${it.number}") }
        }

        // Debug logging for Plasma rifle
        if (option?.name?.contains("Plasma", ignoreCase = true) == true) {
            ForcesLog.d("[getSelectionCount] Plasma rifle: parentId=$parentId, searchContainer=${searchContainer.name}(id=${searchContainer.id}), searchEntryId=$searchEntryId, matchingCount=${matchingSelections.size}, rawCount=$rawCount, containerChildren=${searchContainer.selections?.size}")
            matchingSelections.forEach { ForcesLog.d("  matched: ${it.name} entryId=${it.entryId} number=${it.number}") }
        }
        // When counting direct children of a model entry, divide by the parent's model count
        // so that sub-unit pairs represent units, not individual models.
        return if (parentId != null) {
            val modelCount = searchContainer.number.toIntOrNull() ?: 1
            // Integer division rounds down. For example, 6 matching children under a container
            // whose number is "3" count as 2, and 5 under a number of "2" also count as 2. A
            // container number that is missing, non-numeric or 1 leaves the raw count unchanged.
            if (modelCount > 1) rawCount / modelCount else rawCount
        } else rawCount
    }

    /**
     * Check if an option is currently selected (count > 0)
     */
    fun isOptionSelected(option: SelectionOption): Boolean {
        // When isSelected is already true, the count lookup is skipped.
        return option.isSelected || getSelectionCount(option.id) > 0
    }

    /**
     * Sums the costs of an option's direct child entries, including shared
     * entries reached through "selectionEntry" entry links.
     */
    private fun nestedCostFallback(option: SelectionOption, gameSystem: GameSystem?, kind: CostDisplay.Kind): Int {
        val entry = option.selectionEntry ?: return 0
        val childEntries = entry.selectionEntries.orEmpty() +
            entry.entryLinks.orEmpty()
                .filter { it.type == "selectionEntry" }
                .mapNotNull { resources.sharedSelectionEntries[it.targetId] }
        // A child with no matching cost counts as 0. Links whose target is not among the shared
        // entries are dropped from the sum.
        return childEntries.sumOf { child -> CostDisplay.findCostValue(child.costs, gameSystem, kind) ?: 0 }
    }

    /**
     * Resolve the primary cost of an option for display: modifier-priced costs
     * first, then the option's direct costs, then the summed costs of its
     * nested child entries.
     */
    fun getOptionCost(option: SelectionOption): Int {
        val gameSystem = resources.gameSystem?.name?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it) }
        val direct = CostDisplay.findCostValue(option.costs, gameSystem, CostDisplay.Kind.Primary)
        val live = modifierPricedCosts(option)?.let { CostDisplay.findCostValue(it, gameSystem, CostDisplay.Kind.Primary) }
        // Modifier-priced costs win over the option's direct costs, and the nested child sum is
        // used only when both are absent.
        return live ?: direct ?: nestedCostFallback(option, gameSystem, CostDisplay.Kind.Primary)
    }

    /**
     * Invoke [UnitCostModifierEvaluator] on an option's selection entry to
     * compute modifier-aware costs. Returns null when the entry has direct
     * costs or no modifiers/groups that price it.
     *
     * A stand-in parent [SelectionVO] (same name, entryId composed from the
     * link id and entry id, count "1", type from the entry) is evaluated so
     * that parent-scoped modifiers anchor against the future selection.
     *
     * @param option The unit option to compute modifier-aware costs for
     * @return List<CostVO> when modifiers fire, or null if caller should use
     *         direct-field cost / no costs.
     */
    private fun modifierPricedCosts(option: SelectionOption): List<CostVO>? {
        val entry = option.selectionEntry ?: return null
        val link = option.entryLink
        // If entry has direct costs, no runtime conditional needed
        val hasDirectCosts = (link?.costs ?: entry.costs).let {
            !it.isNullOrEmpty()
        }
        if (hasDirectCosts) return null

        // With no game system, the set is empty.
        val costTypeIds = (resources.gameSystem?.costTypes.orEmpty())
            .map { it.id }.toSet()
        val entryHasModifiers = modifierPricedCostsPriced(
            costTypeIds, entry.modifiers, entry.modifierGroups)
        val linkHasModifiers = modifierPricedCostsPriced(
            costTypeIds, link?.modifiers, link?.modifierGroups)
        // Null is returned unless the entry's or the link's modifiers price one of the game
        // system's cost types.
        if (!entryHasModifiers && !linkHasModifiers) return null

        val containingForce = findContainingForce()
        val standIn = SelectionVO(
            name = entry.name,
            entryId = listOfNotNull(link?.id, entry.id).joinToString("::"),
            number = "1",
            type = entry.type
        )
        return UnitCostModifierEvaluator.evaluateCosts(
            selection = standIn,
            unitEntry = entry,
            rootSelectionEntryLinks = resources.rootSelectionEntryLinks,
            siblingSelections = containingForce?.selections,
            primaryCatalogueId = resources.catalogue?.id,
            forceEntryId = containingForce?.entryId,
            resources = resources,
            entryLink = link,
            isRoot = false,
            unit = selection
        )
    }

    // Modifier-priced costs win over the option's direct costs; the nested child cost is the last fallback.
    fun getOptionSecondaryCost(option: SelectionOption): Int =
        (resources.gameSystem?.name?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it) })
            ?.let { gs ->
                val direct = CostDisplay.findCostValue(option.costs, gs, CostDisplay.Kind.Secondary)
                val live = modifierPricedCosts(option)?.let { CostDisplay.findCostValue(it, gs, CostDisplay.Kind.Secondary) }
                live ?: direct ?: nestedCostFallback(option, gs, CostDisplay.Kind.Secondary)
            } ?: 0

    fun calculateTotalCost(): Int = calculateSelectionCost(selection)

    private fun calculateSelectionCost(sel: SelectionVO): Int {
        var total = 0
        sel.costs?.forEach { cost ->
            val value = cost.value.toDoubleOrNull() ?: 0.0
            // Only point costs count: non-letters are stripped and case ignored, so "Pts.", "pts"
            // and "Points" all match. Each value is truncated on its own, so "12.7" adds 12, and
            // text that is not a number adds 0.
            when (cost.name.replace(Regex("[^A-Za-z]"), "").lowercase()) {
                "pts", "points" -> total += value.toInt()
            }
        }
        // Nested selections are summed recursively, so the total covers the whole subtree.
        sel.selections?.forEach { nestedSel ->
            total += calculateSelectionCost(nestedSel)
        }
        return total
    }

    fun toggleGroupExpansion(groupId: String) {
        val currentState = _unifiedState.value
        val newExpandedGroups = if (currentState.expandedGroups.contains(groupId)) {
            currentState.expandedGroups - groupId
        } else {
            currentState.expandedGroups + groupId
        }
        publishUnifiedState(currentState.copy(expandedGroups = newExpandedGroups))
    }

    fun setGroupEnabled(groupId: String, enabled: Boolean) = reconciled { setGroupEnabledUnreconciled(groupId, enabled) }

    private fun setGroupEnabledUnreconciled(groupId: String, enabled: Boolean) {
        // This runs before the lookup, so an unknown group id still marks the state dirty but
        // publishes nothing.
        markDirty()
        val currentState = _unifiedState.value
        val group = currentState.detectedGroups.find { it.id == groupId } ?: return

        // Handle toggle groups by adding/removing the container option
        if (group.isToggleGroup) {
            // Find the container option in the group's options (has ID with "__container_metadata_" prefix)
            val containerOption = group.options.firstOrNull { it.id.startsWith("__container_metadata_") }
            if (containerOption != null) {
                // Restore original ID and add/remove as regular option
                val originalId = containerOption.id.removePrefix("__container_metadata_")
                val restoredOption = containerOption.copy(id = originalId)

                if (enabled) {
                    // Add container to selection if not already selected
                    if (!restoredOption.isSelected) {
                        addOption(restoredOption)
                    }
                } else {
                    // Remove container from selection and deselect all descendants
                    if (restoredOption.isSelected) {
                        removeOption(restoredOption)
                    }
                    // Remove all selected child options that are within this toggle group's namespace
                    val childrenOptions = group.options.filter {
                        // Only selected options whose id contains "::" are treated as children of
                        // the toggle group.
                        it.id.contains("::") && it.isSelected
                    }
                    childrenOptions.forEach { child ->
                        if (child.type == SelectionOptionType.CHILD_SELECTION) {
                            removeChildOption(child)
                        } else {
                            removeOption(child)
                        }
                    }
                }
            }
        }

        // Update enabled state for all groups including toggle groups
        val newState = _unifiedState.value
        // Enabling also expands the group; disabling leaves its expansion as it was.
        val newExpandedGroups = if (enabled) {
            newState.expandedGroups + groupId
        } else {
            newState.expandedGroups
        }
        publishUnifiedState(
            newState.copy(
                expandedGroups = newExpandedGroups,
                enabledGroups = newState.enabledGroups + (groupId to enabled)
            )
        )
        // Republish the selection so observers see what the add and remove calls changed.
        _state.value = _state.value.copy(selection = selection)
    }

    fun updateNotes(notes: String?) {
        this@EditSelectionViewModel.selection.customNotes = notes
        // The revision bump makes the new state unequal to the old one, so the flow emits even
        // though the selection object is the same.
        _state.value = _state.value.copy(
            selection = this@EditSelectionViewModel.selection,
            revision = _state.value.revision + 1
        )
    }

    private fun rescaleCostsForNumber(selection: SelectionVO, isRoot: Boolean = false) = CostRehydrator.rescaleToNumber(selection, resources, isRoot)

    // Scale a newly picked weapon to the model count of its card.
    private fun scaleFreshWeaponToCard(weapon: SelectionVO, card: SelectionVO) {
        // A missing, non-numeric, zero or negative count is treated as one model, which leaves
        // costs unchanged.
        val models = card.number.toIntOrNull()?.takeIf { it > 0 } ?: 1
        if (models == 1) return

        fun scale(line: SelectionVO) {
            line.number = ((line.number.toIntOrNull()?.takeIf { it > 0 } ?: 1) * models).toString()
            line.costs = scaledCosts(line.costs, models.toDouble())
        }

        scale(weapon)
    }

    private fun scaledCosts(costs: List<CostVO>?, factor: Double): ArrayList<CostVO>? = costs?.map { cv ->
        val v = cv.value.trim().toDoubleOrNull()
        CostVO().apply {
            name = cv.name
            typeId = cv.typeId
            // Zero and non-numeric values keep their original text. For example, "5" on a card of
            // 3 models becomes the formatted value of 15.0.
            value = if (v != null && v != 0.0) UnitCostModifierEvaluator.formatCostValue(v * factor) else cv.value
        }
    }?.let { ArrayList(it) }

    fun updateSelectionCount(optionId: String, count: Int) = reconciled { updateSelectionCountUnreconciled(optionId, count) }

    /**
     * Editing view model for one selection. Counts are applied to a working copy, which is then
     * published to both the unified and the main state.
     */
    // Sets the count of an option's selections, creating, resizing or removing them under the
    // matching container, then publishes the new state.
    private fun updateSelectionCountUnreconciled(id: String, num: Int) {
        // Marked dirty first, so even a call whose option is not found counts as an edit.
        markDirty()
        ForcesLog.d("DEBUG updateSelectionCount: optionId=$id, count=$num")

        // 1. Resolve typed option
        val option = findOptionById(id)
        if (option == null) {
            ForcesLog.d("  ERROR: Option not found for ID: $id")
            return
        }
        ForcesLog.d("  Found option: ${option.displayName}")
        ForcesLog.d("  Has selectionEntry: ${option.selectionEntry != null}")
        ForcesLog.d("  Has entryLink: ${option.entryLink != null}")

        // 2. Prepare for mutation
        var latestSelection = _state.value.selection.copy()

        // Capture the BASE model name for name restoration later
        val currentEntry = _state.value.selectionEntry
        // Captured before any mutation so name modifiers start from the entry's base name, not
        // from a previously modified one.
        val baseModelName = currentEntry?.name ?: latestSelection.name

        // 2. Name-based parsing to locate the correct parent container (UNIFIED PATH)
        val parts = id.split("::")
        // An id with three or more "::" parts is read as parent::...::entry, so "p::l::e" gives
        // parent "p" and target "e". With two parts the last one is the target only when the
        // option has a parent. Otherwise the whole id is matched.
        val parentIdFromPath = if (parts.size >= 3) parts.first() else option.parentId
        val targetEntryIdFromPath = if (parts.size >= 3) {
            parts.last()
        } else if (parts.size >= 2 && option.parentId != null) {
            parts.last()
        } else {
            id
        }

        // The parent is looked up only among the root's direct children: first by selection id,
        // then by an entryId that equals the parent id, ends with it, or has it as the last "::"
        // segment. No match means null, and the edit falls back to the root.
        val searchContainer: com.selvivia.bsparse.vo.SelectionVO? = if (parentIdFromPath != null) {
            val root = latestSelection
            root.selections?.let { rootSels ->
                rootSels.find { it.id == parentIdFromPath }
                    ?: rootSels.find { sel ->
                        sel.entryId == parentIdFromPath ||
                        sel.entryId.endsWith(parentIdFromPath) ||
                        sel.entryId.substringAfterLast("::") == parentIdFromPath
                    }
            }
        } else {
            null
        }

        val effectiveContainer: com.selvivia.bsparse.vo.SelectionVO = searchContainer ?: latestSelection

        // When loading via a link, match on the link's targetId unless the option id is built
        // from the link id and that same target id.
        val resolvedTargetId = option.entryLink?.targetId?.let { tid ->
            if (id != "${option.entryLink?.id}::$tid") tid else null
        }

        // Matching is limited to the effective container's direct children.
        val matchingSelections = effectiveContainer.selections?.filter { sel ->
            matchesOption(targetEntryIdFromPath, resolvedTargetId, sel)
        } ?: emptyList()

        // A number that does not parse counts as 1, and the same rule applies to the final count
        // and the model multipliers below.
        val currentTotalCount = matchingSelections.sumOf { it.number.toIntOrNull() ?: 1 }

        // A count of 0 removes every match, whichever path it was created on. A negative count
        // with no existing match adds nothing, because creation needs a count above 0.
        if (num == 0) {
            // REMOVE ALL matching selections
            val currentSelections = effectiveContainer.selections?.toMutableList() ?: mutableListOf()
            currentSelections.removeAll { sel ->
                matchesOption(targetEntryIdFromPath, resolvedTargetId, sel)
            }
            effectiveContainer.selections = ArrayList(currentSelections)
        } else if (matchingSelections.isNotEmpty()) {
            // MODIFY EXISTING: collective or individual

            // SPECIAL CASE: Model weapon with an existing selection - the count given is per model,
            // but we need to store total count (per-model × number of models)
            if (searchContainer != null && matchingSelections.size == 1) {
                // Taken whenever the option sits under a found container and exactly one selection
                // matches. This is checked before the collective, squad and pool cases, so those
                // never apply inside a container. For example, 2 per model on a 5-model container
                // stores 10.
                val existingSelection = matchingSelections.first()
                val modelNumber = searchContainer.number.toIntOrNull() ?: 1
                val totalNumber = num * modelNumber

                ForcesLog.d("  Updating model weapon count from ${existingSelection.number} to $totalNumber (" +
                    "$num per model × $modelNumber models)")

                existingSelection.number = totalNumber.toString()
                rescaleCostsForNumber(existingSelection)

                // Trigger parent model update to persist the change
                val updatedModelSelections = ArrayList(searchContainer.selections ?: arrayListOf())
                // Reassigns a new list instance so observers notice the change to the child.
                searchContainer.selections = updatedModelSelections
            }
            // STANDARD UPDATE: collective, squad upgrade, or variable-model pool — update the existing
            // selection's count. Dual-path logic:
            //   - Collective/squad/pooled entries: a single SelectionVO. Simply update the number.
            //   - Individual: add/remove full SelectionVO objects.
            else {
                // 1. Collective path: explicit "true" attribute OR a squad upgrade whose models must all be selected together.
                val isCollective = option.selectionEntry?.collective == "true"
                 // A squad upgrade is an upgrade entry with a model child whose parent-scoped min
                 // is above zero and equal to its max, meaning a fixed squad size.
                 val isSquadUpgrade = option.selectionEntry?.type == "upgrade" &&
                     option.selectionEntry.selectionEntries?.any { 
                         it.type == "model" && (it.constraints?.find { c -> c.type == "min" && c.scope == "parent" }?.value?.toIntOrNull() ?: 0) > 0 && 
                         (it.constraints?.find { c -> c.type == "min" && c.scope == "parent" }?.value?.toIntOrNull() == it.constraints?.find { c -> c.type == "max" && c.scope == "parent" }?.value?.toIntOrNull())
                     } == true
                // A model entry with a single matching selection whose number is above 1 is edited
                // in place as one pooled selection rather than split into instances.
                val isVariableModelPool = option.selectionEntry?.type == "model" &&
                    matchingSelections.size == 1 &&
                    (matchingSelections.first().number.toIntOrNull() ?: 1) > 1
                
                if (matchingSelections.size == 1 && (isCollective || isSquadUpgrade || isVariableModelPool)) {
                    val existingSelection = matchingSelections[0]
                    ForcesLog.d("  Updating ${if (isSquadUpgrade) "squad" else "collective"} count from ${existingSelection.number} to $num")
                     // For squad upgrades, update the weapon selections inside
                     if (isSquadUpgrade && existingSelection.selections != null) {
                         // Find how many models per squad (min constraint of the model entry, 2 if absent)
                        val modelEntry = option.selectionEntry?.selectionEntries?.find { it.type == "model" }
                         // Example: 3 squads with a min of 2 models gives 6. Each model child and
                         // its upgrade children are set to that total, not to the squad count.
                         val modelsPerSquad = modelEntry?.constraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 2
                         val totalModels = num * modelsPerSquad

                         ForcesLog.d("  Squad upgrade: $num squads × $modelsPerSquad models = $totalModels total models")
                         existingSelection.selections?.forEach { modelSelection ->
                             if (modelSelection.type == "model") {
                                 ForcesLog.d("    Updating model '${modelSelection.name}' number from ${modelSelection.number} to $totalModels")
                                 modelSelection.number = totalModels.toString()
                                 rescaleCostsForNumber(modelSelection)
                                 // Also update weapon selections inside so their costs scale too
                                 modelSelection.selections?.forEach { weaponSel ->
                                     if (weaponSel.type == "upgrade") {
                                         ForcesLog.d("      Updating weapon '${weaponSel.name}' number from ${weaponSel.number} to $totalModels")
                                         weaponSel.number = totalModels.toString()
                                         rescaleCostsForNumber(weaponSel)
                                     }
                                 }
                             }
                         }
                    }
                    // Variable-number model pool: a single SelectionVO holds the pooled model
                    // children, so cascade the new unit count into them.
                    if (isVariableModelPool && existingSelection.selections != null) {
                        // Children are given the new count before the parent's own number is
                        // replaced.
                        cascadeNumber(existingSelection.selections, num.toString())
                    }
                    existingSelection.number = num.toString()
                    rescaleCostsForNumber(existingSelection)
                     // Reassigns a new root list after the nested mutation so the change is picked
                     // up.
                     val updatedSelections = ArrayList(latestSelection.selections ?: arrayListOf())
                    // Reassign a new list so observers see the change
                    latestSelection.selections = updatedSelections
                } else {
                    // 2. INDIVIDUAL PATH: Standard independent duplication
                    val absoluteTarget = num
                    // Only counts matching selections in the effective container. With 3 stored
                    // instances and a target of 5, 2 are constructed; with a target of 1, 2 are
                    // removed.
                    val diff = absoluteTarget - currentTotalCount

                    ForcesLog.d("  Individual model adjustment: diff=$diff (count=$num, currentTotal=$currentTotalCount)")

                    if (diff > 0) {
                        // ADDITION: Create child models via construction
                        val selectionEntry = option.selectionEntry ?: return
                        // These early returns, like the one for an unknown option, leave state
                        // unpublished even though markDirty has already run.
                        val catalogue = resources.catalogue ?: return
                        val linkedCatalogues = resources.linked

                        ForcesLog.d("  Adding $diff new model(s)")

                        val newSelections = (1..diff).map { i ->
                            ForcesLog.d("    Creating model #$i")

                            // Factory Detection: Use link if present, else selectionEntry
                            val child = if (option.entryLink != null) {
                                SelectionConstructor.construct(
                                    link = option.entryLink,
                                    resources = resources,
                                    entry = selectionEntry,
                                    from = catalogue,
                                    linked = linkedCatalogues
                                )
                            } else {
                                SelectionConstructor.construct(
                                    entry = selectionEntry,
                                    resources = resources,
                                    from = catalogue,
                                    linked = linkedCatalogues
                                )
                            }
                            child.entryGroupId = option.selectionEntryGroup?.id
                            // Each new instance holds exactly one model, so the instance count and
                            // the summed count stay equal.
                            child.number = "1" // Individual model instance
                            ForcesLog.d("    Created: ${child.name} with ${child.selections?.size ?: 0} nested selections")
                            child
                        }

                        // Update container (local or global) by ADDITION
                        val updatedSelections = effectiveContainer.selections?.toMutableList()
                            ?: mutableListOf()
                        updatedSelections.addAll(newSelections)

                        // Assign back to ensure observers (subsequent reads) see the change
                        effectiveContainer.selections = ArrayList(updatedSelections)
                        ForcesLog.d("  Total selections after adding: ${latestSelection.selections?.size}")

                    } else if (diff < 0) {
                        // REDUCTION: Remove the surplus instances
                        val countToRemove = -diff
                        // The first countToRemove matches, in container order, are removed and the
                        // later ones are kept.
                        val remaining = matchingSelections.drop(countToRemove)

                        val updated = effectiveContainer.selections?.toMutableList()
                            ?: mutableListOf()
                        updated.removeAll { sel ->
                            sel in matchingSelections && sel !in remaining
                        }

                        effectiveContainer.selections = ArrayList(updated)
                    }
                }
            }
        } else {
            // CREATE NEW selection when count > 0 and no existing selections found
            if (num > 0) {
                ForcesLog.d("  Creating NEW selection (no existing selections)")

                val selectionEntry = option.selectionEntry
                if (selectionEntry == null) {
                    ForcesLog.d("  ERROR: selectionEntry is null!")
                    return
                }
                ForcesLog.d("  Entry name: ${selectionEntry.name}, ID: ${selectionEntry.id}")

                val catalogue = resources.catalogue
                if (catalogue == null) {
                    ForcesLog.d("  ERROR: catalogue is null!")
                    return
                }
                ForcesLog.d("  Catalogue: ${catalogue.name}")

                val linkedCatalogues = resources.linked
                ForcesLog.d("  Has ${linkedCatalogues.size} linked catalogues")

                ForcesLog.d("  Calling SelectionConstructor.construct with ${if (option.entryLink != null) "entryLink" else "direct entry"}")
                val newSelection = if (option.entryLink != null) {
                    SelectionConstructor.construct(
                        link = option.entryLink,
                        resources = resources,
                        entry = selectionEntry,
                        from = catalogue,
                        linked = linkedCatalogues
                    )
                } else {
                    SelectionConstructor.construct(
                        entry = selectionEntry,
                        resources = resources,
                        from = catalogue,
                        linked = linkedCatalogues
                    )
                }
                ForcesLog.d("  Created selection: ${newSelection.name}, has ${newSelection.selections?.size ?: 0} children")

                // Apply lifted mandatory children
                LiftedMandatoryChildren.apply(
                    selection = newSelection,
                    entry = selectionEntry,
                    resources = resources,
                    catalogue = catalogue,
                    force = findContainingForce(),
                    roster = roster
                )

                // Set after lifted children are applied, on the new top-level selection only.
                newSelection.entryGroupId = option.selectionEntryGroup?.id

                // If this is a model weapon option, multiply number by model count
                val modelNumber = searchContainer?.number?.toIntOrNull() ?: 1
                newSelection.number = (num * modelNumber).toString()
                // Costs are rescaled after the number is final, because they scale with it.
                rescaleCostsForNumber(newSelection)
                if (searchContainer != null) {
                    val updatedSearchSelections = searchContainer.selections?.toMutableList() ?: mutableListOf()
                    updatedSearchSelections.add(newSelection)
                    searchContainer.selections = ArrayList(updatedSearchSelections)

                    // Reassign the root list so the nested change is picked up
                    val updatedRootSelections = ArrayList(latestSelection.selections ?: arrayListOf())
                    // Reassigns the root list after adding into the nested container.
                    latestSelection.selections = updatedRootSelections

                    ForcesLog.d("  Added to model '${searchContainer.name}', total model selections now: ${searchContainer.selections?.size}")
                } else {
                    val updatedSelections = latestSelection.selections?.toMutableList() ?: mutableListOf()
                    updatedSelections.add(newSelection)
                    latestSelection.selections = ArrayList(updatedSelections)
                    ForcesLog.d("  Added to parent, total selections now: ${latestSelection.selections?.size}")
                }
            }
        }

        // 2a. Calculate the resulting count
        // We find how many 'models' or 'units' exist now
        val finalRawCount = searchContainer?.let {
             // Recounted after mutation by entryId suffix or selection id, not by matchesOption,
             // so it can include selections the edit above did not touch.
             it.selections?.filter { sel -> sel.entryId.endsWith(targetEntryIdFromPath) || sel.id == targetEntryIdFromPath }
                ?.sumOf { sel -> sel.number.toIntOrNull() ?: 1 } ?: 0
        } ?: latestSelection.selections?.filter { sel -> sel.entryId.endsWith(targetEntryIdFromPath) || sel.id == targetEntryIdFromPath }
            ?.sumOf { sel -> sel.number.toIntOrNull() ?: 1 } ?: 0

        val finalModelMult = searchContainer?.number?.toIntOrNull() ?: 1
        // Model weapons are stored as per-model count times model count, so the published count is
        // divided back. For example, 10 stored on a 5-model container reports 2. This is integer
        // division, and it is skipped when the container number is 1 or unparsable.
        val finalCount = if (searchContainer != null && finalModelMult > 1) {
            finalRawCount / finalModelMult
        } else {
            finalRawCount
        }

        // 3. Apply Dynamic Name Modifiers
        // Check if this is a parent selection (profile) of a weapon/other upgrade
        val isProfile = option.type == SelectionOptionType.WEAPON_GROUP || 
                        option.selectionEntryGroup?.name?.startsWith("Profile", ignoreCase = true) == true
        
        // Names are only recomputed when editing a known entry through a weapon group or a
        // "Profile..." group.
        if (currentEntry != null && isProfile) {
            val origName = baseModelName 
            val modifiedName = com.selvivia.forcescore.utils.ModifierEvaluator.evaluateNameModifiersForChild(
                baseName = origName,
                selection = latestSelection, // Scan the whole tree
                selectionEntry = currentEntry,
                childSelectionId = if (num > 0) id else null // Clear override if count is 0
            )
            if (modifiedName != latestSelection.name) {
                // A renamed copy replaces the working selection before it is committed below.
                latestSelection = latestSelection.copy(name = modifiedName)
            }
        }

        // 4. Update unified state
        val currentUnified = _unifiedState.value
        // Counts are keyed by the full option id, including any "::" path. lastUpdateTimestamp is epoch
        // milliseconds.
        val updatedUnified = currentUnified.copy(
            selectionCounts = currentUnified.selectionCounts + (id to finalCount),
            lastUpdateTimestamp = kotlin.time.Clock.System.now().toEpochMilliseconds()
        )
        publishUnifiedState(updatedUnified)

        // 5. Commit to main StateFlow and local reference
        _state.value = _state.value.copy(selection = latestSelection)
        // Keeps the field and the StateFlow pointing at the same selection.
        this.selection = latestSelection

        // Re-evaluate unit cost modifiers for ANY change to selection count
        reEvaluateUnitCostModifiers()

        // Refresh details map and state
        loadSelectionDetails()
        // These run only after the new selection has been committed.
        analyzeAndInitializeState()
    }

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
            walkFixedCountSplit(predicate, _unifiedState.value.detectedGroups)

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

    /**
     * Edits the selection tree rooted at [selection]. Public structural edits run through
     * [reconciled] and stamp the document dirty with [markDirty].
     */
    /**
     * Splits a pooled model group into single-model sibling entries. The donor keeps one model;
     * each clone gets a fresh id and its per-model share of the donor's number and costs.
     */
    fun splitModelGroup(selectionId: String) = reconciled { splitModelGroupUnreconciled(selectionId) }

    private fun splitModelGroupUnreconciled(selectionId: String) {
        // The document is marked dirty before any lookup, so it stays dirty even when the method
        // returns early.
        markDirty()
        val donor = findSelectionById(selection, selectionId) ?: run {
            ForcesLog.d("  ERROR: splitModelGroup — selection $selectionId not found")
            return
        }
        val parent = parentOf(selection, donor.id) ?: run {
            ForcesLog.d("  ERROR: splitModelGroup — no parent for $selectionId")
            return
        }
        // A number that doesn't parse counts as one model, so nothing is split.
        val total = donor.number.toIntOrNull() ?: 1
        if (total <= 1) return  // not pooled — nothing to split

        // New units are models 2..N; the donor keeps model 1.
        val clones = (2..total).map { cloneSelectionTreeForSplit(donor, total) }
        if (parent.selections == null) parent.selections = ArrayList()
        // The +1 inserts the clones directly after the donor, keeping them next to it in the
        // parent's list.
        val at = parent.selections!!.indexOfFirst { it.id == donor.id } + 1
        parent.selections!!.addAll(at, clones)

        // The donor is reset only after cloning, so the clones are scaled from its pooled number
        // and costs.
        ForcesLog.d("  Split '${donor.name}': $total pooled -> 1 + ${clones.size} sibling(s)")
        // Reset the donor to a single model.
        updateModelGroupCount(donor.id, 1, null)
    }

    /**
     * Deep-clones [source] for a split: fresh id, and number and costs scaled to one model's
     * share of [sourceModelCount]. Recursive, so child selections are cloned alongside it.
     */
    private fun cloneSelectionTreeForSplit(source: SelectionVO, sourceModelCount: Int): SelectionVO {
        val n = source.number.toIntOrNull() ?: 1
        // A merged model's number is a multiple of the units sharing it; when that doesn't divide
        // evenly (defensive), keep the number rather than corrupt it.
        val share = if (sourceModelCount > 0 && n % sourceModelCount == 0) n / sourceModelCount else n
        // For example, n = 6 with a model count of 3 gives share 2 and factor 2/6, so costs drop
        // to a third. If the division isn't exact, share equals n and costs are kept.
        val factor = if (share != n && n != 0) share.toDouble() / n.toDouble() else 1.0
        // Each call makes its own generateId() call, so every clone and cloned child gets a
        // distinct id.
        return source.copy(
            id = generateId(),
            number = share.toString(),
            costs = if (share != n) scaledCosts(source.costs, factor) else source.costs,
            // Children are split by the same model count.
            selections = source.selections
                ?.map { cloneSelectionTreeForSplit(it, sourceModelCount) }
                ?.let { ArrayList(it) },
        )
    }

    /**
     * Merges the model group [selectionId] of [container] into the first other model group:
     * its selection is removed from its parent and its count is added to the survivor's.
     */
    private fun mergeFixedCountModelGroup(container: SelectionGroup, selectionId: String) {
        val source = container.modelGroupSelections
            .find { it.selectionId == selectionId } ?: return
        // Merge into the first sibling other than `source`.
        val target = container.modelGroupSelections
            .find { it.selectionId != selectionId } ?: return

        val movingSelection = findSelectionById(selection, selectionId) ?: return
        val sourceParent = parentOf(selection, movingSelection.id) ?: return

        // Remove the moving selection from its parent, and grow the target's count.
        sourceParent.selections = ArrayList((sourceParent.selections ?: emptyList())
            .filter { it.id != movingSelection.id })
        ForcesLog.d("  Merged '${movingSelection.name}' (${source.count}) into ${target.selectionId}")
        // For example, a target count of 2 plus a source count of 3 sets the target to 5.
        updateModelGroupCount(target.selectionId, target.count + source.count, null)
    }

    /**
     * Removes the model group whose id is [selectionId].
     */
    fun removeModelGroup(selectionId: String) = reconciled { removeModelGroupUnreconciled(selectionId) }

    private fun removeModelGroupUnreconciled(selectionId: String)
    {
        markDirty()

        ForcesLog.d("========== REMOVE MODEL GROUP CALLED ==========")
        ForcesLog.d("DEBUG removeModelGroup: selectionId=$selectionId")

        //Check if this is a fixed count container
        //Find by checking if any child has this ID
        val fixedGroup = fixedCountSplitContainer { c ->
            c.modelGroupSelections.any { it.selectionId == selectionId } && c.modelGroupSelections.size > 1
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

    /**
     * Applies a new model count. A non-empty ID updates that selection in place, and an empty or
     * placeholder ID adds a new child under the group's parent. Paths that reach the end
     * re-evaluate cost modifiers, publish a new state and re-analyze. Every early return skips all
     * three, leaving the published state unchanged.
     */
    private fun updateModelGroupCount(
        selectionId: String,
        count: Int,
        groupInfo: ModelGroupInfo?
    ) {
        // Treat pool-placeholder IDs as empty: the "optional model" path, which creates a new
        // instance via SelectionConstructor.
        val effectiveId = if (selectionId.startsWith("__pool_placeholder_")) "" else selectionId
        if (effectiveId.isNotEmpty()) {
            // Existing modifiable selection - update its count (in-place on the shared VO)
            val targetSelection = findSelectionRecursively(selection, effectiveId)
            
            if (targetSelection == null) {
                ForcesLog.d("  ERROR: Selection not found for ID: $effectiveId")
                return
            }
            
            ForcesLog.d("  Updating '${targetSelection.name}' count from ${targetSelection.number} to $count")
            
            // The count we're changing FROM - parse it to get current value
            val previousNumber = targetSelection.number.toIntOrNull()?.takeIf { it > 0 } ?: 1
            
            // Update the number field directly
            targetSelection.number = count.toString()
            
            // Rescale the selection's own costs to the new count. The per-model value comes from
            // the catalogue's base rate when available, else from the stored total divided by
            // the previous count.
            targetSelection.costs?.let { costs ->
                ForcesLog.d("    Rescaling costs: $costs (previousNumber=$previousNumber, newCount=$count)")
                // catalogueRates may be null or lack a type, so each cost falls back to stored
                // total / previousNumber. previousNumber is at least 1 because zero or unparseable
                // counts become 1, so the division never hits zero. Example: a stored 60 over 3
                // models with a new count of 5 gives 60 / 3 * 5 = 100.
                val catParts = CostRehydrator.catalogueRates(targetSelection, resources, false)
                val rescaled = ArrayList<CostVO>()
                costs.forEach { cost ->
                    // Per-model value: catalogue base rate when available and non-zero,
                    // else the stored-total / previousNumber fallback.
                    val basePerModel = catParts?.firstOrNull { it.typeId == cost.typeId }?.value
                        ?.trim()?.toDoubleOrNull()?.takeIf { it != 0.0 }
                        ?: ((cost.value?.toDoubleOrNull() ?: 0.0).div(previousNumber))
                    // Builds fresh CostVO objects so the old entries are not mutated. Only name,
                    // typeId and the rescaled value carry over.
                    rescaled.add(com.selvivia.bsparse.vo.CostVO().also {
                        it.name = cost.name
                        it.typeId = cost.typeId
                        it.value = UnitCostModifierEvaluator.formatCostValue(basePerModel * count)
                    })
                }
                targetSelection.costs = rescaled
                ForcesLog.d("    Rescaled costs -> $rescaled")
            }

            // Cascade to existing children (unit → model equipment)
            cascadeModelCount(targetSelection, previousNumber, count)
            
        } else {
            // No selection ID - need to create new model instance for optional models
            val parentSelectionId = groupInfo?.parentSelectionId
            val entryId = groupInfo?.entryId
            
            if (groupInfo == null) {
                ForcesLog.d("  ERROR: selectionId is empty and no groupInfo provided")
                return
            }
            
            if (parentSelectionId == null || entryId == null) {
                ForcesLog.d("  ERROR: Cannot create optional model — missing parentSelectionId or entryId")
                return
            }
            
            // Find the parent selection
            val parentSelection = findSelectionRecursively(selection, parentSelectionId)
            if (parentSelection == null) {
                ForcesLog.d("  ERROR: Parent selection not found for ID: $parentSelectionId")
                return
            }
            
            // A count of zero or less adds nothing here but still falls through to re-evaluation
            // and a new published state.
            if (count > 0) {
                val catalogue = resources.catalogue
                if (catalogue == null) {
                    ForcesLog.d("  ERROR: No catalogue available for construction")
                    return
                }
                
                // Find the entry among the shared selection entries first, then inside the
                // shared selection entry groups
                val targetEntry = (resources.sharedSelectionEntries[entryId]
                    ?: resources.sharedSelectionEntryGroups.values
                        .flatMap { it.selectionEntries ?: emptyList() }
                        .find { it.id == entryId })

                // An ID in sharedSelectionEntries takes precedence. Otherwise the first match
                // across all group entries is used.
                if (targetEntry == null) {
                    ForcesLog.d("  ERROR: Entry not found for ID: $entryId")
                    return
                }

                // Use SelectionConstructor.construct to build full skeleton from Shared Resources
                val newSel = SelectionConstructor.construct(
                    targetEntry,
                    resources,
                    catalogue,
                    resources.linked
                )
                
                // Set the count
                newSel.number = count.toString()
                
                // Populate entryGroupId with poolGroupId for singular optional models,
                // just like pooled models
                val poolGroupId = groupInfo.poolGroupId
                // poolGroupId may be null, in which case entryGroupId is left null.
                newSel.entryGroupId = poolGroupId
                
                // Seed costs from groupInfo if available
                groupInfo.costs?.let { seededCosts ->
                    newSel.costs = ArrayList(seededCosts.map { cost ->
                        // Calculate total cost based on count
                        val unitCost = cost.value?.toDoubleOrNull() ?: 0.0
                        // toInt() truncates toward zero. Example: a unit cost of 12.5 with a count
                        // of 3 gives 37.5, which is stored as "37".
                        val totalCost = (unitCost * count).toInt()
                        
                        com.selvivia.bsparse.vo.CostVO().apply {
                            name = cost.name
                            typeId = cost.typeId
                            value = totalCost.toString()
                        }
                    })
                    ForcesLog.d("  Seeded costs from groupInfo: ${newSel.costs}")
                }
                
                // Add to parent
                if (parentSelection.selections == null) {
                    // Creates the child list on first use so the new model can be appended after
                    // any existing children.
                    parentSelection.selections = ArrayList()
                }
                parentSelection.selections?.add(newSel)
                
                ForcesLog.d("  Created new selection '${newSel.name}' (count=$count, entryGroupId=${newSel.entryGroupId}) under parent '${parentSelection.name}'")
            }
        }
        
        // Re-evaluate unit cost modifiers now that the tree changed.
        reEvaluateUnitCostModifiers()

        // Publish a new state with a copied selection and a bumped revision
        _state.value = _state.value.copy(
            selection = selection.copy(),
            revision = _state.value.revision + 1
        )
        
        // Re-analyze state
        analyzeAndInitializeState()
    }
    
    /**
     * Re-evaluates the catalogue cost modifiers on [selection] after its tree changed.
     *
     * First the selection's own costs are recomputed with [UnitCostModifierEvaluator.evaluateCosts],
     * using the containing force's child selections as siblings. Then the nested selections are
     * repriced in one pass with [UnitCostModifierEvaluator.repriceNested], using the siblings with
     * the current selection substituted in (or just the selection when there is no force).
     */
    private fun reEvaluateUnitCostModifiers() {
        // Without a selectionEntry on the current state, no cost modifiers are re-evaluated at
        // all.
        val unitEntry = _state.value.selectionEntry ?: return
        val force = findContainingForce()
        // Null when no containing force is found. evaluateCosts then gets null siblings, and
        // nesting uses only the selection itself.
        val siblings = force?.selections

        ForcesLog.d("[CostEval] reEvaluateUnitCostModifiers fired for '${selection.name}': " +
                "force=${force?.name ?: "NULL"} siblings=${siblings?.size ?: "null"} " +
                "catalogue=${resources.catalogue?.id ?: "null"}")

        // (1) Re-evaluate the selection's own catalogue cost modifiers.
        UnitCostModifierEvaluator.evaluateCosts(
            selection,
            unitEntry,
            resources.rootSelectionEntryLinks,
            siblings,
            resources.catalogue?.id,
            force?.entryId,
            resources
        )?.let { selection.costs = it }

        // (2) Reprice the nested selections against the live sibling list.
        val nestedSiblings = siblings?.map { if (it.id == selection.id) selection else it }
            ?: listOf(selection)
        // Runs after the own-cost step, so nested repricing sees the selection's updated costs.
        // Siblings are matched by id, so the edited instance is evaluated even if the force list
        // holds a different object with that id.
        UnitCostModifierEvaluator.repriceNested(
            selection,
            nestedSiblings,
            resources.rootSelectionEntryLinks,
            resources.catalogue?.id,
            force?.entryId,
            resources
        )

    }

    fun changeModelGroupWeapon(
        selectionId: String,
        weaponGroupId: String,
        newWeaponEntryId: String
    ) = reconciled { changeModelGroupWeaponUnreconciled(selectionId, weaponGroupId, newWeaponEntryId) }

    // Swaps the weapon picked in a weapon group of the given selection, after locating the
    // group in the unit's entry tree.
    private fun changeModelGroupWeaponUnreconciled(
        selectionId: String,
        weaponGroupId: String,
        newWeaponEntryId: String
    ) {
        // The unit is marked dirty before any lookup, so even the early returns below leave it
        // marked.
        markDirty()
        ForcesLog.d("DEBUG changeModelGroupWeapon: selectionId=$selectionId, weaponGroupId=$weaponGroupId, newWeaponEntryId=$newWeaponEntryId")

        // Find the selection (model) that needs the weapon change
        val targetSelection = findSelectionRecursively(selection, selectionId)
        if (targetSelection == null) {
            ForcesLog.d("  ERROR: Selection not found for ID: $selectionId")
            return
        }

        // Search for the weapon group, starting with the unit entry's own groups
        val unitEntry = _state.value.selectionEntry
        // The searches run in a fixed order, and each later one runs only while weaponGroup is
        // still null, so the first match wins. Unit groups come first, then the first model entry,
        // then models inside unit groups, then composition containers, then shared groups.
        var weaponGroup: SelectionEntryGroupVO? = unitEntry?.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }

        // Then the unit's first model entry
        if (weaponGroup == null) {
            // Only the first entry of type "model" is checked here. Other direct model entries are
            // reached only by the later searches.
            val modelEntry = unitEntry?.selectionEntries?.firstOrNull { it.type == "model" }
            weaponGroup = modelEntry?.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
            ForcesLog.d("  Looking in direct model entry: ${modelEntry?.name}, found weaponGroup: ${weaponGroup?.name}")

            // Also check if the weapon group is nested inside a container group on the direct model entry
            if (weaponGroup == null && modelEntry != null) {
                modelEntry.selectionEntryGroups?.forEach { containerGroup ->
                    if (weaponGroup == null) {
                        weaponGroup = containerGroup.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                        if (weaponGroup != null) {
                            ForcesLog.d("  Found weaponGroup in nested container: ${containerGroup.name} -> ${weaponGroup.name}")
                        }
                    }
                }
            }
        }

        // Check groups of the unit selection entry
        if (weaponGroup == null) {
            unitEntry?.selectionEntryGroups?.forEach { group ->
                group.selectionEntries?.filter { it.type == "model" }?.forEach { modelEntry ->
                    if (weaponGroup == null) {
                        weaponGroup = modelEntry.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                        if (weaponGroup != null) {
                            ForcesLog.d("  Found weaponGroup in group->model: ${group.name} -> ${modelEntry.name} -> ${weaponGroup?.name}")
                        }
                    }
                    // Also check nested container groups on model entries
                    if (weaponGroup == null) {
                        modelEntry.selectionEntryGroups?.forEach { containerGroup ->
                            if (weaponGroup == null) {
                                weaponGroup =
                                    containerGroup.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                                if (weaponGroup != null) {
                                    ForcesLog.d("  Found weaponGroup in group->model->container: ${group.name} -> ${modelEntry.name} -> ${containerGroup.name} -> ${weaponGroup?.name}")
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check composition container → model → weapon groups
        if (weaponGroup == null) {
            unitEntry?.selectionEntryGroups?.forEach { group ->
                group.selectionEntries?.filter { classifier.isCompositionContainerEntry(it) }?.forEach { compositionEntry ->
                    compositionEntry.entryLinks?.forEach { link ->
                        val modelEntry = resources.sharedSelectionEntries[link.targetId]
                        if (weaponGroup == null && modelEntry?.type == "model") {
                            weaponGroup = modelEntry.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                            if (weaponGroup != null) {
                                ForcesLog.d("  Found weaponGroup via composition container: ${compositionEntry.name} -> ${modelEntry.name} -> ${weaponGroup?.name}")
                            }
                            if (weaponGroup == null) {
                                modelEntry.selectionEntryGroups?.forEach { containerGroup ->
                                    if (weaponGroup == null) {
                                        weaponGroup =
                                            containerGroup.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                                        if (weaponGroup != null) {
                                            ForcesLog.d("  Found weaponGroup via composition container->nested: ${compositionEntry.name} -> ${modelEntry.name} -> ${containerGroup.name} -> ${weaponGroup?.name}")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check shared selection entry groups
        if (weaponGroup == null) {
            // A group found only here may still get its owner from the tree walk below. If the
            // walk finds nothing, weaponGroupOwner stays null.
            weaponGroup = resources.sharedSelectionEntryGroups[weaponGroupId]
            if (weaponGroup != null) {
                ForcesLog.d("  Found weaponGroup in sharedSelectionEntryGroups: ${weaponGroup.name}")
            }
        }

        // Walk the unit's entry tree to learn which entry owns the group (and find the group
        // itself if the searches above missed it)
        var weaponGroupOwner: SelectionEntryVO? = null
        // This always runs, even when weaponGroup is already set, because its main purpose is to
        // find the owning entry. A group found by an earlier search is kept over the one found
        // here.
        findGroupInEntryTree(unitEntry, weaponGroupId)?.let { (foundOwner, foundGroup) ->
            weaponGroupOwner = foundOwner
            if (weaponGroup == null) {
                weaponGroup = foundGroup
            }
            ForcesLog.d("  Weapon group '${foundGroup.name}' is owned by entry '${foundOwner.name}'")
        }

        // If not found as a weapon group, it may be an entry-link-based toggle on the model
        if (weaponGroup == null) {
            // An entry-link toggle is handed off completely. No state copy or revision bump
            // happens in this method for it.
            val matchingEntryLink = findEntryLinkOnModel(weaponGroupId)
            if (matchingEntryLink != null) {
                ForcesLog.d("  Found entryLink-based toggle: ${matchingEntryLink.name} (targetId=${matchingEntryLink.targetId})")
                handleEntryLinkToggle(targetSelection, matchingEntryLink, newWeaponEntryId)
                return
            }
            ForcesLog.d("  ERROR: Weapon group not found for ID: $weaponGroupId in unit or model entry")
            return
        }

        // This fixes the group as a non-null val so the filter lambdas below can use it without
        // null checks.
        val group = weaponGroup

        // If the weapon group is owned by an entry other than the unit's own entry, work on the
        // child selection made from that entry; fall back to targetSelection when there is none.
        val weaponOwnerSelection: SelectionVO = if (weaponGroupOwner != null && weaponGroupOwner.id != _state.value.selectionEntry?.id) {
            findSelectionByEntryId(targetSelection, weaponGroupOwner.id) ?: targetSelection
        } else {
            targetSelection
        }

        // Prune stray members of this group before collecting its current choices
        pruneStrayGroupMembers(targetSelection, weaponGroupId, weaponOwnerSelection)

        // Selections filed under a sibling group of this one are not counted as its members. The
        // sibling groups are the sub-groups of the enclosing container group, or else the owner
        // entry's groups.
        val siblingGroupIds = (findContainerGroupOf(weaponGroupId)?.selectionEntryGroups
            ?: weaponGroupOwner?.selectionEntryGroups)?.map { it.id }?.toSet() ?: emptySet()

        // Find current weapon selections from this weapon group.
        // A selection belongs to this group if its entryId ends with the id of one of the group's entries,
        // or with the id or target id of one of its entry links.
        val currentWeaponSelections = weaponOwnerSelection.selections?.filter {
            // The sibling filter runs before the suffix match. A selection filed under a sibling
            // group is therefore excluded even if its entryId ends with one of this group's ids.
            !it.isFiledUnderSiblingGroup(weaponGroupId, siblingGroupIds)
        }?.filter { selection ->
            group.selectionEntries?.any { selection.entryId.endsWith(it.id) } == true ||
            group.entryLinks?.any { selection.entryId.endsWith(it.id) || selection.entryId.endsWith(it.targetId) } == true
        } ?: emptyList()

        ForcesLog.d("  Found ${currentWeaponSelections.size} current weapon selections in this group")

        // Check if selecting the same weapon (to deselect it)
        val isSameWeapon = currentWeaponSelections.any { it.entryId.endsWith(newWeaponEntryId) }
        // The "__none__" value clears the group without adding anything.
        val isNoneSelected = newWeaponEntryId == "__none__"

        // Keep every selection that isn't one of this group's current weapons
        val updatedWeapons = ArrayList(weaponOwnerSelection.selections?.filter { it !in currentWeaponSelections } ?: emptyList())

        // Add new selection if not "None" and not deselecting same weapon
        if (!isNoneSelected && !isSameWeapon) {
            // Find the new weapon entry - search in both selectionEntries and entryLinks
            val newWeaponEntry = group.selectionEntries?.find { it.id == newWeaponEntryId }
            val newWeaponEntryLink = if (newWeaponEntry == null) {
                // A link matches by its own id or its target id, the same rule used for membership
                // above.
                group.entryLinks?.find { it.id == newWeaponEntryId || it.targetId == newWeaponEntryId }
            } else null

            if (newWeaponEntry != null) {
                ForcesLog.d("  Adding new weapon: ${newWeaponEntry.name}")
                val catalogue = resources.catalogue
                // Without a catalogue, the fallback is a bare selection with number "1". Its
                // profiles, costs and rules are copied straight from the entry.
                val newWeaponSelection = if (catalogue != null) {
                    SelectionConstructor.construct(
                        newWeaponEntry,
                        resources,
                        catalogue,
                        emptyList()
                    ).also {
                        it.entryGroupId = weaponGroupId
                        it.from = "group"
                    }
                } else {
                    SelectionVO(
                        id = UUIDGenerator.generateId(),
                        name = newWeaponEntry.name,
                        entryId = newWeaponEntry.id,
                        entryGroupId = weaponGroupId,
                        number = "1",
                        type = "upgrade",
                        from = "group",
                        profiles = newWeaponEntry.profiles?.let { ArrayList(it) },
                        costs = newWeaponEntry.costs?.let { ArrayList(it) },
                        rules = newWeaponEntry.rules?.let { ArrayList(it) }
                    )
                }
                // The new weapon is scaled to the owner's card before it is added to the list.
                scaleFreshWeaponToCard(newWeaponSelection, weaponOwnerSelection)
                updatedWeapons.add(newWeaponSelection)
            } else if (newWeaponEntryLink != null) {
                ForcesLog.d("  Adding new weapon from entry link: ${newWeaponEntryLink.name}")
                val targetEntry = resources.sharedSelectionEntries[newWeaponEntryLink.targetId]
                val newWeaponSelection = SelectionVO(
                    id = UUIDGenerator.generateId(),
                    name = newWeaponEntryLink.name,
                    entryId = "${newWeaponEntryLink.id}::${newWeaponEntryLink.targetId}",
                    entryGroupId = weaponGroupId,
                    number = "1",
                    type = "upgrade",
                    from = "group",
                    profiles = targetEntry?.profiles?.let { ArrayList(it) },
                    costs = newWeaponEntryLink.costs?.toList()?.takeIf { it.isNotEmpty() }?.let { ArrayList(it) }
                        ?: targetEntry?.costs?.toList()?.let { ArrayList(it) },
                    rules = targetEntry?.rules?.let { ArrayList(it) }
                )
                scaleFreshWeaponToCard(newWeaponSelection, weaponOwnerSelection)
                updatedWeapons.add(newWeaponSelection)
            } else {
                ForcesLog.d("  ERROR: New weapon entry not found for ID: $newWeaponEntryId")
                // Returning here skips the assignment below, so the owner's selections list is not
                // replaced.
                return
            }
        } else {
            ForcesLog.d("  Deselecting: isNone=$isNoneSelected, isAlreadySelected=$isSameWeapon")
        }

        // The owner's list is replaced in every path that reaches this line, which covers adding,
        // deselecting and choosing "None".
        weaponOwnerSelection.selections = updatedWeapons
        // After adding a weapon, displace container siblings that now overflow the container group
        if (!isNoneSelected && !isSameWeapon) {
            displaceOverflowingContainerSiblings(weaponOwnerSelection, weaponGroupId)
        }
        // The root gets a new reference and the revision goes up by one, so the new state always
        // differs from the previous one even when the tree's contents compare equal.
        _state.value = _state.value.copy(
            selection = selection.copy(),
            revision = _state.value.revision + 1
        )
        // Derived state is recomputed only after the new selection has been published.
        analyzeAndInitializeState()
    }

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
                constraint = maxConstraint, group = containerGroup,
                link = null, ownerSelection = ownerSelection,
                force = findContainingForce(), roster = roster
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
        searchEntry(subGroupId, this, state.selectionEntry, 0, mutableSetOf())?.let { return it }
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
                link = entryLink,
                resources = resources,
                entry = targetEntry,
                from = catalogue,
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

    fun getGroupConstraints(group: SelectionGroup): GroupConstraintInfo {
        // Model groups carry their own aggregated counts and limits
        if ((group.id.startsWith("__model_") || group.showAggregatedCount) &&
            (group.minCount != null || group.maxCount != null)
        ) {
            val min = group.minCount ?: 0
            // A max of -1 maps to null, so no upper limit is checked.
            val max = group.maxCount?.takeIf { it != -1 }
            val current = group.currentCount ?: 0
            val violated = current < min || (max != null && current > max)
            ForcesLog.d(
                "  [getGroupConstraints] Model group '${group.name}' (id=${group.id}): current=$current, min=$min, max=$max, violated=$violated"
            )
            return GroupConstraintInfo(min, max, current, violated)
        }

        // Values are parsed as doubles then truncated, so "2.0" gives 2; a missing or unparsable
        // min becomes 0.
        val minConstraint = group.constraints?.firstOrNull { it.type == "min" }
            ?.value?.toDoubleOrNull()?.toInt() ?: 0
        // A max of -1 means unlimited
        val maxConstraint = group.constraints?.firstOrNull { it.type == "max" }
            ?.value?.toDoubleOrNull()?.toInt()?.takeIf { it != -1 }

        val currentCount = if (!group.hasNestedSelections && !group.isToggleGroup) {
            selection.selections?.sumOf { sel ->
                if (sel.entryGroupId?.endsWith(group.id) == true) sel.number.toIntOrNull() ?: 1 else 0
            } ?: 0
        } else {
            // Toggle and nested groups also match a selection whose last "::" segment ends one of
            // the group's option ids.
            selection.selections?.sumOf { sel ->
                val belongsToGroup = sel.entryGroupId?.endsWith(group.id) == true ||
                    (sel.entryId.contains("::") &&
                        group.options.any { opt -> opt.id.endsWith(sel.entryId.substringAfterLast("::")) })
                if (belongsToGroup) sel.number.toIntOrNull() ?: 1 else 0
            } ?: 0
        }

        val violated = currentCount < minConstraint ||
            (maxConstraint != null && currentCount > maxConstraint)
        // Only groups with an actual limit are logged.
        if (minConstraint > 0 || maxConstraint != null) {
            ForcesLog.d(
                "  [getGroupConstraints] Group '${group.name}' (id=${group.id}): current=$currentCount, min=$minConstraint, max=$maxConstraint, violated=$violated"
            )
        }
        return GroupConstraintInfo(minConstraint, maxConstraint, currentCount, violated)
    }

    private fun searchGroup(
        groupId: String,
        root: SelectionEntryVO,
        depth: Int,
        visited: MutableSet<String>,
        group: SelectionEntryGroupVO,
    ): Pair<SelectionEntryVO, SelectionEntryGroupVO>? {
        group.selectionEntryGroups?.forEach { nested ->
            if (nested.id == groupId) return root to nested
            // Nested groups stay at the same depth; only entries and entry links step the depth,
            // and the root entry is returned unchanged.
            searchGroup(groupId, root, depth, visited, nested)?.let { return it }
        }
        group.selectionEntries?.forEach { child ->
            findGroupInEntryTree(child, groupId, depth + 1, visited)?.let { return it }
        }
        group.entryLinks?.forEach { link ->
            resources.sharedSelectionEntries[link.targetId]?.let { target ->
                findGroupInEntryTree(target, groupId, depth + 1, visited)?.let { return it }
            }
        }
        return null
    }

    private fun selfSelectionForFind(entryId: String, sel: SelectionVO): SelectionVO? {
        sel.selections?.forEach { child ->
            if (child.entryIdSegments().lastOrNull() == entryId) return child
            selfSelectionForFind(entryId, child)?.let { return it }
        }
        return null
    }

    // True when any modifier, directly or inside a modifier group, targets one of the cost types
    private fun modifierPricedCostsPriced(
        costTypes: Set<String>,
        modifiers: List<ModifierVO>?,
        groups: List<ModifierGroupVO>?,
    ): Boolean {
        return (modifiers ?: emptyList()).any { costTypes.contains(it.field) } ||
            (groups ?: emptyList()).any { g ->
                (g.modifiers ?: emptyList()).any { costTypes.contains(it.field) }
            }
    }

    private fun scaleLine(models: Int, line: SelectionVO) {
        // A count that is unparsable, zero or negative counts as one per model, e.g. "2" with 5
        // models becomes "10".
        val perModel = line.number.toIntOrNull()?.takeIf { it > 0 } ?: 1
        line.number = (perModel * models).toString()
        // Costs are scaled by the model count alone, not by the per-model number.
        line.costs = scaledCosts(line.costs, models.toDouble())
        line.selections?.forEach { scaleLine(models, it) }
    }

    private fun matchesOption(actualEntryId: String, linkTargetId: String?, sel: SelectionVO): Boolean {
        return sel.entryId.endsWith(actualEntryId) ||
            sel.id == actualEntryId ||
            (linkTargetId != null && sel.entryId.endsWith(linkTargetId))
    }

    private fun cascadeNumber(selections: List<SelectionVO>?, newNumber: String) {
        selections?.forEach { sel ->
            if (sel.type == "upgrade") {
                // Only upgrades take the new number; other children and everything beneath them
                // are left as they are.
                sel.number = newNumber
                rescaleCostsForNumber(sel)
                cascadeNumber(sel.selections, newNumber)
            }
        }
    }

    private fun walkFixedCountSplit(
        predicate: (SelectionGroup) -> Boolean,
        groups: List<SelectionGroup>,
    ): SelectionGroup? {
        groups.forEach { group ->
            if (group.isFixedCountSplit && predicate(group)) return group
            // Parents are tested before their nested groups, so the outermost match is returned.
            walkFixedCountSplit(predicate, group.nestedGroups)?.let { return it }
        }
        return null
    }

    // Strips any "::"-joined path prefix from an entry id
    private fun getBaseEntryId(entryId: String?): String? {
        if (entryId == null) return null
        return if (entryId.contains("::")) entryId.substringAfterLast("::") else entryId
    }

    private fun findSelectionRecursively(parent: SelectionVO, id: String): SelectionVO? {
        // Direct children are checked before any deeper level is searched.
        parent.selections?.firstOrNull { it.id == id }?.let { return it }
        parent.selections?.forEach { child ->
            findSelectionRecursively(child, id)?.let { return it }
        }
        return null
    }

    // Rescales nested upgrade numbers (and their costs) from one model count to another
    private fun cascadeModelCount(parent: SelectionVO, from: Int, to: Int) {
        parent.selections?.forEach { nestedSel ->
            if (nestedSel.type == "upgrade") {
                val nested = nestedSel.number.toIntOrNull() ?: 1
                // Divisible counts keep their per-model ratio, e.g. from=5, to=10, nested=10 gives
                // 20; any other count, or a from of 0, resets to the new model count.
                val scaled = if (from > 0 && nested % from == 0) nested / from * to else to
                ForcesLog.d("    Cascading to '${nestedSel.name}': ${nestedSel.number} -> $scaled")
                if (nested > 0 && scaled != nested) {
                    // Costs follow the count ratio, e.g. 2 -> 4 scales by 2.0; a count of 0 is
                    // skipped to avoid dividing by zero, and an unchanged count needs no scaling.
                    nestedSel.costs = scaledCosts(nestedSel.costs, scaled.toDouble() / nested)
                }
                nestedSel.number = scaled.toString()
                cascadeModelCount(nestedSel, from, to)
            }
        }
    }

    private fun findWeaponSelectionRecursively(parent: SelectionVO, id: String): SelectionVO? {
        parent.selections?.firstOrNull { it.id == id }?.let { return it }
        parent.selections?.forEach { child ->
            findWeaponSelectionRecursively(child, id)?.let { return it }
        }
        return null
    }

    private fun collectSubGroups(subGroupIds: MutableSet<String>, group: SelectionEntryGroupVO) {
        group.selectionEntryGroups?.forEach { nested ->
            subGroupIds.add(nested.id)
            collectSubGroups(subGroupIds, nested)
        }
    }

    companion object {
        /**
         * True when the container's id or any sub-group id is a segment of the selection's
         * "::"-separated group path. With a null or empty path, the last "::" segment of entryId
         * must instead be one of the container's own entries. For example, "a::b" splits to ["a",
         * "b"].
         */
        private fun belongsToContainer(
            containerGroup: SelectionEntryGroupVO,
            ownEntryIds: Set<String>,
            subGroupIds: Set<String>,
            sel: SelectionVO,
        ): Boolean = sel.entryGroupId?.split("::").orEmpty().let { path ->
            containerGroup.id in path ||
                path.any { it in subGroupIds } ||
                (path.isEmpty() && sel.entryId.substringAfterLast("::") in ownEntryIds)
        }

        /**
         * Requires the entry to be the container's own and excludes anything whose path passes
         * through a sub-group, so sub-group picks are never counted twice.
         */
        private fun isOwnOption(
            ownEntryIds: Set<String>,
            subGroupIds: Set<String>,
            sel: SelectionVO,
        ): Boolean =
            sel.entryId.substringAfterLast("::") in ownEntryIds &&
                sel.entryGroupId?.split("::").orEmpty().none { it in subGroupIds }

        // Returns the group that directly contains the sub-group; recursion stops past depth 8.
        private fun findContainerGroupOfSearch(
            subGroupId: String,
            group: SelectionEntryGroupVO,
            depth: Int,
        ): SelectionEntryGroupVO? {
            if (depth > 8) return null
            // Direct children are checked before descending, so a match at this level wins over
            // deeper ones.
            if (group.selectionEntryGroups?.any { it.id == subGroupId } == true) return group
            group.selectionEntryGroups.orEmpty().forEach { nested ->
                findContainerGroupOfSearch(subGroupId, nested, depth + 1)?.let { return it }
            }
            group.selectionEntries.orEmpty().forEach { entry ->
                entry.selectionEntryGroups.orEmpty().forEach { nested ->
                    findContainerGroupOfSearch(subGroupId, nested, depth + 1)?.let { return it }
                }
            }
            return null
        }

        // Walks an entry, its child entries and linked shared entries; visited guards against cycles.
        private fun searchEntry(
            subGroupId: String,
            viewModel: EditSelectionViewModel,
            entry: SelectionEntryVO?,
            depth: Int,
            visited: MutableSet<String>,
        ): SelectionEntryGroupVO? {
            // visited.add returns false for an id already walked, so a shared entry is entered
            // only once. A null target, such as a link id missing from sharedSelectionEntries,
            // ends the branch here.
            if (entry == null || depth > 8 || !visited.add(entry.id)) return null
            // Groups hanging off the entry keep the same depth; only child entries and links add
            // one.
            entry.selectionEntryGroups.orEmpty().forEach { nested ->
                findContainerGroupOfSearch(subGroupId, nested, depth)?.let { return it }
            }
            entry.selectionEntries.orEmpty().forEach { child ->
                searchEntry(subGroupId, viewModel, child, depth + 1, visited)
                    ?.let { return it }
            }
            entry.entryLinks.orEmpty().forEach { link ->
                val target = viewModel.resources.sharedSelectionEntries[link.targetId]
                searchEntry(subGroupId, viewModel, target, depth + 1, visited)
                    ?.let { return it }
            }
            return null
        }

        private fun searchGroups(optionId: String, groups: List<SelectionGroup>): SelectionOption? {
            // The first match wins, searched in order: options, nested groups, then each model's
            // mandatory, selectable and chosen weapons. Duplicate ids resolve by this order.
            for (group in groups) {
                group.options.find { it.id == optionId }?.let { return it }
                searchGroups(optionId, group.nestedGroups)?.let { return it }
                for (model in group.modelGroupSelections) {
                    model.mandatoryWeapons.find { it.id == optionId }?.let { return it }
                    for (weapon in model.selectableWeapons) {
                        weapon.options.find { it.id == optionId }?.let { return it }
                    }
                    model.weaponSelections.find { it.id == optionId }?.let { return it }
                }
            }
            return null
        }

        private fun addModelGroupUnreconciledEntryMatch(
            entryId: String,
        ): (SelectionGroup) -> Boolean = { it.modelGroupEntryId == entryId }

        private fun removeModelGroupUnreconciledSelectionMatch(
            selectionId: String,
        ): (SelectionGroup) -> Boolean = { group ->
            group.modelGroupSelections.any { it.selectionId == selectionId }
        }
    }
}
