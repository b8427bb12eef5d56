package com.selvivia.forcescore.meta.repository

import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.BasicGameSystemTypeReportDTO
import com.selvivia.forcescore.meta.models.FactionDetachmentsDTO
import com.selvivia.forcescore.meta.models.MetaCapabilitiesDTO
import com.selvivia.forcescore.meta.models.MetaCountryStatDTO
import com.selvivia.forcescore.meta.models.MetaOverviewDTO
import com.selvivia.forcescore.meta.models.MetaTimelineDTO
import com.selvivia.forcescore.meta.models.UnitGraphDTO
import com.selvivia.forcescore.meta.models.UnitPairingDTO

/**
 * Every method is suspend, so it must be called from a coroutine or another suspend function.
 * Optional filters default to null, so callers can leave them out. getCapabilities and
 * getArmyReport declare non-null results. The list methods also have non-null types, so they can
 * never return null and an empty list is their only value for no results. The remaining
 * single-object lookups are non-null too: a failed lookup throws.
 */
interface MetaRepository {

    /** Capability flags for the given game system. */
    suspend fun getCapabilities(gameSystemName: String): MetaCapabilitiesDTO

    /** System-wide reports, optionally filtered by country and date range. */
    suspend fun getMetaReports(
        gameSystemName: String,
        countryCode: String? = null,
        startDate: String? = null,
        endDate: String? = null
    ): List<BasicGameSystemReportDTO>

    /** Faction-specific report, optionally narrowed to a detachment and date range. */
    suspend fun getArmyReport(
        gameSystemName: String,
        type: String,
        detachment: String? = null,
        startDate: String? = null,
        endDate: String? = null
    ): BasicGameSystemTypeReportDTO

    /** Detachment list, optionally scoped by faction `type` or unit name. */
    suspend fun getDetachments(
        gameSystemName: String,
        type: String? = null,
        unit: String? = null
    ): FactionDetachmentsDTO

    /** Synergy partners for a specific unit. */
    suspend fun getUnitSynergies(
        gameSystemName: String,
        unitName: String
    ): List<UnitPairingDTO>

    /** Latest top-units snapshot. */
    suspend fun getTopUnits(
        gameSystemName: String
    ): BasicGameSystemTypeReportDTO

    /**
     * Co-occurrence link graph among units. Null `faction` = game-wide
     * graph; non-null `faction` returns an army-specific graph.
     */
    suspend fun getLinkAnalysis(
        gameSystemName: String,
        faction: String? = null,
        minCooccurrence: Int? = null,
        minUnitArmies: Int? = null,
        maxNodes: Int? = null
    ): UnitGraphDTO

    /** Snapshots of meta shifts over time. */
    suspend fun getTimeline(
        gameSystemName: String
    ): MetaTimelineDTO

    /** Per-country stats for the game system. */
    suspend fun getCountries(
        gameSystemName: String
    ): List<MetaCountryStatDTO>

    /** Composite "what changed and what to plan for" overview. */
    suspend fun getOverview(
        gameSystemName: String
    ): MetaOverviewDTO
}
