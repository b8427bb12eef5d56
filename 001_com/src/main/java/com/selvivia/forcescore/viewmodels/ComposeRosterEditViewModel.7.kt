package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.validation.ValidationError
import com.selvivia.forcescore.validation.ValidationScope
import com.selvivia.forcesmodels.usecases.FetchSynergySuggestionsUseCase
import com.selvivia.forcesmodels.usecases.FilterUnitSelectionsUseCase
import com.selvivia.forcesmodels.usecases.SynergyFetchDedup
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

open class ComposeRosterEditViewModel(
    val gameSystemName: String,
    selections: Map<String, List<SelectionVO>>?
) : ViewModel() {

    private val _state = MutableStateFlow(ComposeRosterEditState())
    private val state: StateFlow<ComposeRosterEditState> = _state

    /**
     * A null map is treated as empty.
     */
    private val selections = selections ?: emptyMap()

    private val filterUnitSelections = FilterUnitSelectionsUseCase()
    private val fetchSynergySuggestionsUseCase = FetchSynergySuggestionsUseCase()

    // Synergy suggestion state
    private var synergyFetchJob: Job? = null
    private val synergyDedup = SynergyFetchDedup()

    /**
     * Log full details of a validation error being displayed to the user.
     */
    fun logValidationErrorDetails(error: ValidationError) {
        // Searches the selection tree for the selection the scope points at
        fun findSelection(scope: ValidationScope, selections: List<SelectionVO>?): SelectionVO? {
            // Non-Selection scopes never match. The search is depth-first, so a nested selection
            // is found before later siblings.
            val selectionId = (scope as? ValidationScope.Selection)?.selectionId ?: return null
            for (sel in selections ?: return null) {
                if (sel.id == selectionId) return sel
                val nested = findSelection(scope, sel.selections)
                if (nested != null) return nested
            }
            return null
        }

        ForcesLog.d("╔═══════════════════════════════════════════════════════════")
        ForcesLog.d("║ VALIDATION ERROR DETAIL (tapped)")
        ForcesLog.d("╠═══════════════════════════════════════════════════════════")
        ForcesLog.d("║ Message:        ${error.message}")
        ForcesLog.d("║ Severity:       ${error.severity}")
        ForcesLog.d("║ Constraint:     ${error.constraintType}")
        ForcesLog.d("║ Expected:       ${error.expected ?: "n/a"}")
        ForcesLog.d("║ Actual:         ${error.actual ?: "n/a"}")
        ForcesLog.d("║ Target ID:      ${error.targetId ?: "n/a"}")
        ForcesLog.d("║ Target Name:    ${error.targetName ?: "n/a"}")
        ForcesLog.d("║ Field Path:     ${error.fieldPath ?: "n/a"}")
        ForcesLog.d("║ Suggestion:     ${error.suggestion ?: "n/a"}")
        ForcesLog.d("║ Error ID:       ${error.id}")

        // Log scope details
        when (val scope = error.scope) {
            is ValidationScope.Roster -> {
                ForcesLog.d("║ Scope:          Roster")
            }

            is ValidationScope.Force -> {
                ForcesLog.d("║ Scope:          Force '${scope.forceName}' (id=${scope.forceId})")
            }

            is ValidationScope.Selection -> {
                ForcesLog.d("║ Scope:          Selection '${scope.selectionName}' (id=${scope.selectionId}, forceId=${scope.forceId})")
                // Look up the actual selection to get entryId, categories and children
                val currentState = _state.value
                val currentForces = currentState.forces
                var foundSel: SelectionVO? = null
                for (force in currentForces) {
                    // Forces are searched in order and the first match wins.
                    val sel = findSelection(scope, currentState.selectionsPerForce[force.id])
                    if (sel != null) {
                        foundSel = sel
                        break
                    }
                }
                if (foundSel != null) {
                    ForcesLog.d("║ ── Selection:   '${foundSel.name}' (entryId=${foundSel.entryId})")
                    ForcesLog.d("║    Categories:  ${foundSel.categories?.joinToString { it.type ?: it.name ?: "unknown" } ?: "none"}")
                    ForcesLog.d("║    Number:      ${foundSel.number}")
                    ForcesLog.d("║    Children:    ${foundSel.selections?.size ?: 0}")
                    foundSel.selections?.forEach { child ->
                        ForcesLog.d("║      - ${child.name} (entryId=${child.entryId}, entryGroupId=${child.entryGroupId}, number=${child.number})")
                        child.selections?.forEach { grandchild ->
                            ForcesLog.d("║        └ ${grandchild.name} (entryId=${grandchild.entryId}, entryGroupId=${grandchild.entryGroupId}, number=${grandchild.number})")
                        }
                    }
                } else {
                    ForcesLog.d("║ ── Selection NOT FOUND in roster (may have been removed)")
                }
            }

            is ValidationScope.Category -> {
                ForcesLog.d("║ Scope:          Category '${scope.categoryName}' (id=${scope.categoryId}, forceId=${scope.forceId})")
                // Log selections in this category for context
                val catState = _state.value
                val forceId = scope.forceId
                // Without a forceId, no category selections are listed.
                if (forceId != null) {
                    val categorySels = catState.selectionsPerForce[forceId] ?: emptyList()
                    val inCategory = categorySels.filter { sel ->
                        sel.categories?.any { it.entryId == scope.categoryId || it.id == scope.categoryId } ?: false
                    }
                    ForcesLog.d("║ ── Selections in category (${inCategory.size}):")
                    inCategory.forEach { sel ->
                        ForcesLog.d("║      - ${sel.name} (entryId=${sel.entryId}, number=${sel.number})")
                    }
                }
            }
        }

        ForcesLog.d("╚═══════════════════════════════════════════════════════════")
    }

    /**
     * How many more units are needed before AI suggestions become available (0 = already available).
     */
    fun unitsNeededForSuggestions(force: ForceVO): Int {
        val currentSelections = _state.value.selectionsPerForce[force.id] ?: emptyList()

        val actualUnits = filterUnitSelections(currentSelections).size

        // Example: 1 unit gives 2, and 5 units give 0. The result is never negative.
        return (3 - actualUnits).coerceAtLeast(0)
    }

    /**
     * Whether the current synergy suggestions are stale (units changed since last fetch).
     */
    fun isSynergyStale(force: ForceVO): Boolean {
        val currentState = _state.value
        // Suggestions only count as stale if they belong to this force, are non-empty and did not
        // come from an error.
        if (currentState.suggestionsForForce != force.id) return false
        if (currentState.synergySuggestions.isEmpty()) return false
        if (currentState.isSynergiesError) return false

        val currentSelections = currentState.selectionsPerForce[force.id] ?: emptyList()

        val unitCounts = filterUnitSelections.withCounts(currentSelections)

        if (unitCounts.size < 3) return false

        // Stale means the dedup would fetch now without a forced refresh, i.e. the unit set
        // differs from the last successful fetch.
        return synergyDedup.shouldFetch(force.id, unitCounts, false)
    }

    /**
     * Fetches synergy-scored unit suggestions for a force.
     * Dedupes via [SynergyFetchDedup]: keeps the current results when the unit set hasn't changed.
     */
    open fun fetchSynergySuggestionsForForce(force: ForceVO, forceRefresh: Boolean = false) {
        // With the flag off, the state is left untouched, including any earlier suggestions.
        if (!RemoteFeatureFlags.isEnabled("ai.unitsuggestions")) return

        val currentSelections = _state.value.selectionsPerForce[force.id] ?: emptyList()

        val unitCounts = filterUnitSelections.withCounts(currentSelections)

        // At least 3 distinct unit entries are needed. Below that, any in-flight fetch is
        // cancelled and the suggestions are cleared for this force.
        if (unitCounts.size < 3) {
            // Not enough units yet — no suggestions available
            synergyFetchJob?.cancel()
            // The dedup memory is cleared, so reaching 3 units again always triggers a fresh
            // fetch.
            synergyDedup.reset()
            _state.value = _state.value.copy(
                synergySuggestions = emptyList(),
                suggestionsForForce = force.id,
                isSynergiesLoading = false,
                isSynergiesError = false
            )
            return
        }

        // When the unit set is unchanged, the existing results are kept and the state only points
        // at this force.
        if (!synergyDedup.shouldFetch(force.id, unitCounts, forceRefresh)) {
            if (_state.value.suggestionsForForce != force.id) {
                _state.value = _state.value.copy(
                    suggestionsForForce = force.id
                )
            }
            return
        }

        // Loading and the target force are set before the launch, so the UI shows progress and the
        // result check below matches.
        _state.value = _state.value.copy(
            isSynergiesLoading = true,
            isSynergiesError = false,
            suggestionsForForce = force.id
        )
        // Only one fetch is in flight at a time. A newer request cancels the older one.
        synergyFetchJob?.cancel()
        synergyFetchJob = viewModelScope.coroutineScope.launch {
            try {
                // currentSelections was read before launch, so the request uses the roster as it
                // was when this was called.
                val suggestions = fetchSynergySuggestionsUseCase(gameSystemName, currentSelections, 5)
                // Another force may have taken over suggestionsForForce without cancelling this
                // job (the dedup path below only retargets the state), so results are applied only
                // if this force is still the target.
                if (_state.value.suggestionsForForce == force.id) {
                    // The unit set is recorded only after a successful fetch, so a failed fetch is
                    // retried on the next call instead of being deduped away.
                    synergyDedup.recordSuccess(force.id, unitCounts)
                    _state.value = _state.value.copy(
                        synergySuggestions = suggestions,
                        isSynergiesLoading = false,
                        isSynergiesError = false
                    )
                }
            } catch (e: Exception) {
                // Suggestions are cleared on failure, so results from an earlier unit set are not
                // shown beside the error flag.
                if (_state.value.suggestionsForForce == force.id) {
                    _state.value = _state.value.copy(
                        isSynergiesLoading = false,
                        isSynergiesError = true,
                        synergySuggestions = emptyList()
                    )
                }
            }
        }
    }
}
