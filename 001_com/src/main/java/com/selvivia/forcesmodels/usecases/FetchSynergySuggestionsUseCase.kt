package com.selvivia.forcesmodels.usecases

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.network.MultiUnitSuggestion
import com.selvivia.forcesmodels.network.SynergiesNetworkService

/**
 * Combines [FilterUnitSelectionsUseCase] and [SynergiesNetworkService]
 * into a single call.
 *
 * Returns the list as the service delivers it.
 */
class FetchSynergySuggestionsUseCase(
    private val filterUnits: FilterUnitSelectionsUseCase = FilterUnitSelectionsUseCase(),
    private val service: SynergiesNetworkService = SynergiesNetworkService(),
) {

    /**
     * Names the game system lookup does not recognise are sent as given, and limit goes to the
     * service unchanged.
     */
    suspend operator fun invoke(
        gameSystemName: String,
        selections: List<SelectionVO>,
        limit: Int = 5,
    ): List<MultiUnitSuggestion> {
        // Send per-name quantities rather than a distinct name list.
        val unitCounts = filterUnits.withCounts(selections)
        // With no unit or model selections there is nothing to ask about, so the service is never
        // called.
        if (unitCounts.isEmpty()) return emptyList()

        // Translate to the system's reported name; if the name is unknown or
        // has no reported form, pass it through unchanged.
        val wireName = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)?.reportedName()
            ?: gameSystemName

        return service.fetchSuggestions(
            gameSystemName = wireName,
            unitCounts = unitCounts,
            limit = limit,
        )
    }
}
