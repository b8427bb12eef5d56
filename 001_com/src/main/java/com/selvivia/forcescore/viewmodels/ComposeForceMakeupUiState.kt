/*
 * Holds a roster with its forces, cost limits, available catalogues, force entries, warnings and
 * flags; the defaults mean still loading, no error, and neither proceeding nor removing a force
 * allowed.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.rosters.RosterVO

data class ComposeForceMakeupUiState(
    val roster: RosterVO? = null,
    val forces: List<ForceData> = emptyList(),
    val costLimits: List<CostLimitData> = emptyList(),
    val canProceed: Boolean = false,
    val availableCatalogueNames: List<String> = emptyList(),
    val availableForceEntries: List<ForceEntryData> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val forceWarnings: List<ForceWarning> = emptyList(),
    val canRemoveForce: Boolean = false
)
