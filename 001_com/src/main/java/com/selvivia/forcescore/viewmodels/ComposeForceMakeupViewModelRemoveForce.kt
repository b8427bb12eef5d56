/*
 * Removes a force by id from both the roster and the UI state, then re-runs constraint validation
 * and cost-limit updates against the shorter list.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.rosters.RosterVO

private fun ComposeForceMakeupViewModel.removeForce(roster: RosterVO, forceId: String) {
    val oldForcesSize = roster.forces?.size ?: 0
    roster.forces?.removeAll { it.id == forceId }
    val newForcesSize = roster.forces?.size ?: 0
    val updatedForces = _uiState.value.forces.filter { it.id != forceId }
    // Removal stays allowed only while at least one force remains in the UI list.
    _uiState.value = _uiState.value.copy(forces = updatedForces, canRemoveForce = updatedForces.isNotEmpty())
    validateForceConstraints()
    updateCostLimits()
}
