package com.selvivia.forcesmodels.usecases

import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.network.SynergiesNetworkService
import com.selvivia.forcesmodels.network.UnitLoadoutSuggestions

/**
 * Fetches loadout suggestions for a single unit — the unit-first sibling of
 * [FetchSynergySuggestionsUseCase]. Input is a single unit name + system.
 */
class FetchUnitLoadoutSuggestionsUseCase(
    private val service: SynergiesNetworkService = SynergiesNetworkService(),
) {

    /**
     * Unlike the multi-unit call there is no filtering or empty check; unitName reaches the
     * service as given, even when blank.
     */
    suspend operator fun invoke(
        gameSystemName: String,
        unitName: String,
    ): UnitLoadoutSuggestions {
        // Same wire-name translation as FetchSynergySuggestionsUseCase.
        val wireName = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)?.reportedName()
            ?: gameSystemName
        return service.fetchUnitLoadoutSuggestions(
            gameSystemName = wireName,
            unitName = unitName,
        )
    }
}
