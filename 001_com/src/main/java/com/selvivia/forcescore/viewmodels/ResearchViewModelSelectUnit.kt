/*
 * Handles the user picking a search result on the research screen. Stratagem results become the
 * selection without building a unit. Deployment map, primary mission, battleplan and battle tactic
 * results return early and leave the state untouched. Any other result is marked selected with
 * loading on and built through constructUnit. It is then stored with its editing resources, or
 * replaced by a user-facing error message.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog

internal suspend fun ResearchViewModel.selectUnitBlock(result: SearchResult) {
    // Stratagems are shown from the search result itself, so selectedUnit is cleared and no unit is
    // constructed.
    if (result.resultType == SearchResultType.STRATAGEM) {
        ForcesLog.d("Research: Stratagem selected: ${result.name} - strategems are view-only")
        _state.value = _state.value.copy(
            selectedUnitResult = result,
            selectedUnit = null,
            isLoading = false,
            error = null
        )
        return
    }

    // These view-only types return before any state change, so the previous selectedUnitResult,
    // selectedUnit and loading flag stay as they were.
    if (result.resultType == SearchResultType.DEPLOYMENT_MAP) {
        ForcesLog.d("Research: Deployment map selected: ${result.name} - maps are view-only")
        return
    }

    if (result.resultType == SearchResultType.PRIMARY_MISSION) {
        ForcesLog.d("Research: Primary mission selected: ${result.name} - missions are view-only")
        return
    }

    if (result.resultType == SearchResultType.BATTLEPLAN) {
        ForcesLog.d("Research: AoS Battleplan selected: ${result.name} - battleplans are view-only")
        return
    }

    if (result.resultType == SearchResultType.BATTLE_TACTIC) {
        ForcesLog.d("Research: AoS Battle Tactic selected: ${result.name} - battle tactics are view-only")
        return
    }

    // The result and loading flag are published before the suspending construction so the UI can
    // show progress, and any earlier error is cleared.
    _state.value = _state.value.copy(selectedUnitResult = result, isLoading = true, error = null)

    try {
        val (unit, editingResources) = constructUnit(result)
        _state.value = _state.value.copy(
            selectedUnit = unit,
            currentResources = editingResources,
            isLoading = false,
            error = null
        )
        ForcesLog.d("Research: Successfully constructed unit: ${unit.name}")
    } catch (e: Exception) {
        ForcesLog.d("Research: Failed to construct unit: ${e.message}")
        e.printStackTrace()

        // Known catalogue failures are recognised by case-insensitive substring matches on the
        // exception message, and the first matching branch wins.
        val errorMessage = when {
            e.message?.contains("missing a crucial catalogue file", ignoreCase = true) == true -> {
                "Missing catalogue files. Please update this repository in Repositories or re-download it."
            }
            e.message?.contains("Catalogue not found", ignoreCase = true) == true -> {
                "Unable to load unit data. Some catalogue files may be missing from this repository."
            }
            else -> {
                // A null message becomes "Unknown error", giving "Unable to preview this unit:
                // Unknown error".
                val message = e.message ?: "Unknown error"
                "Unable to preview this unit: $message"
            }
        }

        // On failure both the result and the unit are cleared, so no partly selected unit remains
        // beside the error.
        _state.value = _state.value.copy(
            selectedUnitResult = null,
            selectedUnit = null,
            isLoading = false,
            error = errorMessage
        )
    }
}
