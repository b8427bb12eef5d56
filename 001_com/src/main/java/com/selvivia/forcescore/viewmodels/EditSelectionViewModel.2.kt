package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.selvivia.forcescore.validation.ConstraintResolver
import com.selvivia.forcesmodels.usecases.FetchUnitLoadoutSuggestionsUseCase
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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
                        displayName = link?.name ?: o.entry.name,
                        optionType = SelectionOptionType.GROUP_OPTION,
                        sharedLink = link,
                        entry = o.entry,
                        immediateGroup = o.immediateGroup,
                        costs = link?.costs ?: o.entry.costs,
                        profiles = o.entry.profiles,
                        parentSelectionId = if (isDirectChild) o.container.id else null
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

}
