/*
 * Checks which filters TournamentTrendsViewModel sends to its repository and how it publishes the
 * answers. Recorder logs each trends and podiums call as a string and answers by game system. 40k
 * gets enough-data trends and one podium, while Age of Sigmar gets thin trends and a failing
 * podium fetch. The second test holds the 40k trends answer on a CompletableDeferred until a later
 * Age of Sigmar load has finished. This checks that a load overtaken by a newer refresh does not
 * overwrite what the newer one published.
 */
package com.selvivia.forcescore.meta

import com.selvivia.forcescore.meta.viewmodels.TournamentTrendsViewModel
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
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TournamentTrendsViewModelTest {

    /** Records the filters each query was sent with. */
    private class Recorder : TournamentResultsRepository {
        /**
         * The calls are compared as sets, since the trends and podium queries of one load may be
         * logged in either order.
         */
        val calls = mutableListOf<String>()
        override suspend fun getMonthlyTrends(gameSystem: String?, edition: String?, countryCode: String?): BCPMonthlyTrendsDTO {
            calls += "trends $gameSystem $edition $countryCode"
            // Too little data counts as no trends at all.
            return BCPMonthlyTrendsDTO(hasEnoughData = gameSystem == "40k")
        }
        override suspend fun getPodiums(gameSystem: String?, edition: String?, country: String?, days: Int?, countryCode: String?): List<BCPPodiumDTO> {
            calls += "podiums $gameSystem $edition $country $days"
            if (gameSystem == "aos") error("offline")
            return listOf(BCPPodiumDTO(eventName = "GT", placing = 1))
        }
        override suspend fun getFactions(gameSystem: String?, edition: String?, countryCode: String?, days: Int?): List<BCPFactionStatDTO> = emptyList()
        override suspend fun getCountries(gameSystem: String?, edition: String?): List<BCPCountryStatDTO> = emptyList()
        override suspend fun getPodiumsTimeline(gameSystem: String?, edition: String?, countryCode: String?): BCPPodiumsTimelineDTO = error("unused")
        override suspend fun getUnitInclusionQuadrant(faction: String, gameSystem: String?, edition: String?, days: Int?): BCPUnitInclusionQuadrantDTO = error("unused")
        override suspend fun getPointsAllocation(faction: String, gameSystem: String?, edition: String?, days: Int?): BCPPointsAllocationDTO = error("unused")
        override suspend fun getUnitMonthlyTrends(faction: String, gameSystem: String?, edition: String?): BCPUnitMonthlyTrendsDTO = error("unused")
        override suspend fun getSynergyValidation(faction: String, gameSystem: String?, edition: String?, days: Int?): BCPSynergyValidationDTO = error("unused")
        override suspend fun getTopSelections(field: String, faction: String?, gameSystem: String?, edition: String?, days: Int?): List<BCPTopSelectionDTO> = emptyList()
    }

    @Test
    fun loadsTrendsAndPodiumsForTheChosenSystemAndCountry(): Unit = runBlocking {
        val repository = Recorder()
        val viewModel = TournamentTrendsViewModel(repository)
        // start runs the first load with its defaults. The recorded calls show these as 40k,
        // edition 11th, no country and 90 days.
        viewModel.start()
        withTimeout(10_000) { viewModel.podiums.first { it.isNotEmpty() } }
        assertEquals(setOf("trends 40k 11th null", "podiums 40k 11th null 90"), repository.calls.toSet())
        assertEquals(true, viewModel.monthlyTrends.value?.hasEnoughData)

        // A failed podium fetch and thin trends clear both, and the country is passed on.
        viewModel.refresh(TournamentGameSystem.AGE_OF_SIGMAR, "GB")
        // Both conditions are needed. Podiums may clear before the second pair of calls is logged,
        // and the calls alone don't show that the failed fetch was published.
        withTimeout(10_000) { while (viewModel.podiums.value.isNotEmpty() || repository.calls.size < 4) delay(10) }
        // drop(2) skips the two calls of the first load. Age of Sigmar is sent with a null
        // edition.
        assertEquals(setOf("trends aos null GB", "podiums aos null GB 90"), repository.calls.drop(2).toSet())
        assertNull(viewModel.monthlyTrends.value)
    }

    @Test
    fun anOvertakenLoadDoesNotPublishItsFilters(): Unit = runBlocking {
        val recorder = Recorder()
        val slow40k = CompletableDeferred<Unit>()
        val repository = object : TournamentResultsRepository by recorder {
            override suspend fun getMonthlyTrends(gameSystem: String?, edition: String?, countryCode: String?): BCPMonthlyTrendsDTO {
                // Only the 40k trends call waits. Its podium call and all Age of Sigmar calls
                // answer at once.
                if (gameSystem == "40k") slow40k.await()
                return recorder.getMonthlyTrends(gameSystem, edition, countryCode)
            }
        }
        val viewModel = TournamentTrendsViewModel(repository)
        viewModel.start()
        viewModel.refresh(TournamentGameSystem.AGE_OF_SIGMAR, "GB")
        // Loops until both Age of Sigmar calls are logged and isLoading is false. The 40k trends
        // call is still suspended at that point.
        withTimeout(10_000) { while (recorder.calls.count { " aos " in it } < 2 || viewModel.isLoading.value) delay(10) }

        // The 40k answer arrives last; the Age of Sigmar filters stay shown.
        slow40k.complete(Unit)
        // Had the overtaken 40k load published, podiums would turn non-empty within the second. A
        // null from withTimeoutOrNull means it stayed empty.
        assertNull(withTimeoutOrNull(1_000) { viewModel.podiums.first { it.isNotEmpty() } })
        assertNull(viewModel.monthlyTrends.value)
    }
}
