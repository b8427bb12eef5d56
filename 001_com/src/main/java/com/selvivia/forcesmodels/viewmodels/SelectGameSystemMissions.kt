/*
 * Switches the view model's selected game system inside viewModelScope. Older editions are
 * remapped first, then the error and download flags are reset. After that, the mission data for
 * the chosen system is reloaded from cache before the summary is refreshed.
 */
package com.selvivia.forcesmodels.viewmodels

import androidx.lifecycle.viewModelScope
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.launch

internal fun UnifiedMissionsViewModel.selectGameSystem(system: GameSystem) {
    viewModelScope.launch {
        // Map older editions to their current equivalents
        val mappedGameSystem = when (system) {
             // Selecting 9th edition therefore stores and loads 10th edition data, so the 10th
             // edition branch below handles both.
             GameSystem.warhammer40k9thEdition -> GameSystem.warhammer40k10thEdition
            GameSystem.warhammerAgeOfSigmar -> GameSystem.warhammerAgeOfSigmar4thEdition
            else -> system
        }
        
        // These three values are reset on every selection, even when the same system is picked
        // again.
        _selectedGameSystem.value = mappedGameSystem
        _errorMessage.value = null
        _downloadSuccess.value = false

        when (mappedGameSystem) {
            GameSystem.warhammer40k11thEdition -> {
                // updateMissionSummary runs only after load11eMissionsFromCache returns, because
                // that call suspends until its Dispatchers.IO cache read finishes.
                load11eMissionsFromCache()
                updateMissionSummary()
            }
            GameSystem.warhammer40k10thEdition -> {
                // Load from cache if there is any
                val hasCached = cacheManager.hasCachedData(GameSystem.warhammer40k10thEdition)
                if (hasCached) {
                    loadFromCache(GameSystem.warhammer40k10thEdition)
                } else {
                    // Clear lists if no cache
                    _w40kPrimaryMissions.value = emptyList()
                    _w40kDeploymentMaps.value = emptyList()
                    _w40kSecondaryMissions.value = emptyList()
                }
                updateMissionSummary()
            }
            else -> {
                // Other systems only refresh the summary
                updateMissionSummary()
            }
        }
    }
}
