/*
 * Defines the suspend contract for fetching tournament result statistics as DTOs. Game-wide
 * queries return faction, podium, country and trend data, while faction-scoped queries return
 * unit-level data. Every method suspends, so it must be called from a coroutine. All filters
 * except the leading ones default to null, so callers can pass only the filters they need by name.
 */
package com.selvivia.forcescore.tournaments.repository

import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.BCPMonthlyTrendsDTO
import com.selvivia.forcescore.tournaments.models.BCPPodiumDTO
import com.selvivia.forcescore.tournaments.models.BCPPodiumsTimelineDTO
import com.selvivia.forcescore.tournaments.models.BCPPointsAllocationDTO
import com.selvivia.forcescore.tournaments.models.BCPSynergyValidationDTO
import com.selvivia.forcescore.tournaments.models.BCPTopSelectionDTO
import com.selvivia.forcescore.tournaments.models.BCPUnitInclusionQuadrantDTO
import com.selvivia.forcescore.tournaments.models.BCPUnitMonthlyTrendsDTO

interface TournamentResultsRepository {
    suspend fun getFactions(gameSystem: String? = null, edition: String? = null, countryCode: String? = null, days: Int? = null): List<BCPFactionStatDTO>
    /**
     * Both country and countryCode are nullable Strings with null defaults, so callers should pass
     * them by name to avoid filling the wrong one.
     */
    suspend fun getPodiums(gameSystem: String? = null, edition: String? = null, country: String? = null, days: Int? = null, countryCode: String? = null): List<BCPPodiumDTO>
    suspend fun getCountries(gameSystem: String? = null, edition: String? = null): List<BCPCountryStatDTO>
    /**
     * Unlike the list queries above, the two trend methods return a single DTO and take no days
     * filter.
     */
    suspend fun getMonthlyTrends(gameSystem: String? = null, edition: String? = null, countryCode: String? = null): BCPMonthlyTrendsDTO
    suspend fun getPodiumsTimeline(gameSystem: String? = null, edition: String? = null, countryCode: String? = null): BCPPodiumsTimelineDTO
    /**
     * The four faction-scoped queries take a non-null faction as their first positional argument,
     * so it must always be supplied.
     */
    suspend fun getUnitInclusionQuadrant(faction: String, gameSystem: String? = null, edition: String? = null, days: Int? = null): BCPUnitInclusionQuadrantDTO
    suspend fun getPointsAllocation(faction: String, gameSystem: String? = null, edition: String? = null, days: Int? = null): BCPPointsAllocationDTO
    suspend fun getUnitMonthlyTrends(faction: String, gameSystem: String? = null, edition: String? = null): BCPUnitMonthlyTrendsDTO
    suspend fun getSynergyValidation(faction: String, gameSystem: String? = null, edition: String? = null, days: Int? = null): BCPSynergyValidationDTO
    /**
     * Here field is the required first argument and faction is optional, so this query can run
     * with or without a faction.
     */
    suspend fun getTopSelections(field: String, faction: String? = null, gameSystem: String? = null, edition: String? = null, days: Int? = null): List<BCPTopSelectionDTO>
}
