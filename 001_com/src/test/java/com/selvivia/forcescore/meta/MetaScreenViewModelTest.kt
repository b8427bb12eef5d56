/*
 * Drives MetaScreenViewModel with an in-memory MetaRepository and waits for overviewLoaded to turn
 * true before reading any state, since loading starts in the constructor and ends later. One test
 * feeds a report of three factions and checks shares, totals, title, tabs and the country sent.
 * The other makes the report call throw and checks that its message reaches errorMessage. Calls
 * not expected in these tests throw "unused".
 */
package com.selvivia.forcescore.meta

import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.BasicGameSystemTypeReportDTO
import com.selvivia.forcescore.meta.models.FactionDetachmentsDTO
import com.selvivia.forcescore.meta.models.MetaCapabilitiesDTO
import com.selvivia.forcescore.meta.models.MetaCountryStatDTO
import com.selvivia.forcescore.meta.models.MetaOverviewDTO
import com.selvivia.forcescore.meta.models.MetaTimelineDTO
import com.selvivia.forcescore.meta.models.ReportItem
import com.selvivia.forcescore.meta.models.UnitGraphDTO
import com.selvivia.forcescore.meta.models.UnitPairingDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.meta.viewmodels.MetaScreenViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MetaScreenViewModelTest {

    /** Serves one report of three factions, as the meta server would for a game system. */
    private class OneReport(private val results: Map<String, ReportItem>) : MetaRepository {
        /**
         * Starts as "unset" rather than null, so the test can tell a call made with a null country
         * apart from no call at all.
         */
        var countryAsked: String? = "unset"
        override suspend fun getCapabilities(gameSystemName: String) = MetaCapabilitiesDTO(gameSystemName)
        override suspend fun getMetaReports(gameSystemName: String, countryCode: String?, startDate: String?, endDate: String?): List<BasicGameSystemReportDTO> {
            countryAsked = countryCode
            return listOf(BasicGameSystemReportDTO("meta", gameSystemName, "2026-01-01", results, title = "January"))
        }
        override suspend fun getArmyReport(gameSystemName: String, type: String, detachment: String?, startDate: String?, endDate: String?): BasicGameSystemTypeReportDTO = error("unused")
        override suspend fun getDetachments(gameSystemName: String, type: String?, unit: String?): FactionDetachmentsDTO = error("unused")
        override suspend fun getUnitSynergies(gameSystemName: String, unitName: String): List<UnitPairingDTO> = emptyList()
        override suspend fun getTopUnits(gameSystemName: String): BasicGameSystemTypeReportDTO = error("unused")
        override suspend fun getLinkAnalysis(gameSystemName: String, faction: String?, minCooccurrence: Int?, minUnitArmies: Int?, maxNodes: Int?) = UnitGraphDTO()
        override suspend fun getTimeline(gameSystemName: String) = MetaTimelineDTO()
        override suspend fun getCountries(gameSystemName: String): List<MetaCountryStatDTO> = emptyList()
        override suspend fun getOverview(gameSystemName: String): MetaOverviewDTO = error("offline")
    }

    @Test
    fun reportBecomesFactionSharesAndOverview(): Unit = runBlocking {
        val repository = OneReport(mapOf("Orks" to ReportItem(60), "Aeldari" to ReportItem(30), "Necrons" to ReportItem(10)))
        val viewModel = MetaScreenViewModel(repository, "warhammer40k11thEdition")
        withTimeout(10_000) { viewModel.overviewLoaded.first { it } }

        val shares = viewModel.rawFactionSlices.value.associate { it.name to it.share }
        // Each share is a count over the sum of counts: 60, 30 and 10 out of 100 give 0.6, 0.3 and
        // 0.1. The same sum of 100 is the expected totalArmies.
        assertEquals(mapOf("Orks" to 0.6f, "Aeldari" to 0.3f, "Necrons" to 0.1f), shares)
        assertEquals(100, viewModel.overviewStats.value?.totalArmies)
        // Orks, with the largest count of 60, comes first among the top factions.
        assertEquals("Orks", viewModel.overviewStats.value?.topFactions?.first()?.name)
        assertEquals("January", viewModel.reportTitle.value)
        // The overview failed, so only the report-driven tabs show, and no error is raised for it.
        assertTrue(MetaTab.FACTIONS in viewModel.availableTabs.value)
        assertTrue(MetaTab.TIMELINE !in viewModel.availableTabs.value)
        assertEquals(null, viewModel.errorMessage.value)
        // Null here, not "unset", shows that getMetaReports was called and passed no country
        // filter.
        assertEquals(null, repository.countryAsked)
    }

    @Test
    fun failedReportShowsItsMessage(): Unit = runBlocking {
        // Delegation keeps every other answer of OneReport, so only the report call fails. The
        // empty results map is never read.
        val repository = object : MetaRepository by OneReport(emptyMap()) {
            override suspend fun getMetaReports(gameSystemName: String, countryCode: String?, startDate: String?, endDate: String?): List<BasicGameSystemReportDTO> =
                throw IllegalStateException("server down")
        }
        val viewModel = MetaScreenViewModel(repository, "warhammer40k11thEdition")
        withTimeout(10_000) { viewModel.overviewLoaded.first { it } }
        assertEquals("server down", viewModel.errorMessage.value)
        // With the report failed, the tabs fall back to exactly overview and factions, in that
        // order.
        assertEquals(listOf(MetaTab.OVERVIEW, MetaTab.FACTIONS), viewModel.availableTabs.value)
    }
}
