/*
 * Fetches tournament meta statistics for a game system from one HTTP API and turns each JSON
 * response into DTOs, with one GET per method. Each URL is built from baseUrl plus path segments
 * escaped with encodeURLPathPart, and optional filters become query parameters only when they are
 * non-null. Unfiltered reports, timelines and overviews pass through companion-object maps that
 * every instance shares: the cache is checked before the request and written after the body
 * parses. Only getCapabilities catches failures and returns a default DTO; every other method lets
 * request or parsing exceptions reach its caller.
 */
package com.selvivia.forcescore.meta.repository

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.BasicGameSystemTypeReportDTO
import com.selvivia.forcescore.meta.models.FactionDetachmentsDTO
import com.selvivia.forcescore.meta.models.MetaCapabilitiesDTO
import com.selvivia.forcescore.meta.models.MetaCountryStatDTO
import com.selvivia.forcescore.meta.models.MetaOverviewDTO
import com.selvivia.forcescore.meta.models.MetaTimelineDTO
import com.selvivia.forcescore.meta.models.UnitGraphDTO
import com.selvivia.forcescore.meta.models.UnitPairingDTO
import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.encodeURLPathPart
import kotlin.time.Clock

class MetaRepositoryImpl : MetaRepository {
    /**
     * Each instance builds its own client, but the caches live in the companion object, so a
     * second instance still sees entries stored by the first.
     */
    private val client = createHttpClient()
    private val baseUrl = "https://www.tabletop-stats.example"

    companion object {
        // Cached data older than this is fetched fresh; nothing is served stale beyond 5 minutes.
        private const val CACHE_TTL_MS = 5 * 60 * 1000L

        // Plain in-memory maps keyed by game system (reports also by country); a revisit within
        // the TTL window is served instantly instead of re-fetching. Process-lifetime only.
        private val reportsCache = mutableMapOf<String, Pair<Long, List<BasicGameSystemReportDTO>>>()
        private val timelineCache = mutableMapOf<String, Pair<Long, MetaTimelineDTO>>()
        private val overviewCache = mutableMapOf<String, Pair<Long, MetaOverviewDTO>>()
    }

    /**
     * Returns the stored value only while its age is strictly below the TTL. For example, an entry
     * stored at 1,000,000 ms is a hit at 1,299,999 ms (age 299,999) and a miss at 1,300,000 ms.
     * Expired entries are not removed here; the next successful fetch overwrites them.
     */
    private fun <T> cached(store: MutableMap<String, Pair<Long, T>>, key: String): T? {
        val entry = store[key] ?: return null
        val (cachedAt, value) = entry
        return if (Clock.System.now().toEpochMilliseconds() - cachedAt < CACHE_TTL_MS) value else null
    }

    override suspend fun getCapabilities(gameSystemName: String): MetaCapabilitiesDTO {
        // Escaping keeps a name containing spaces or slashes inside one path segment, so "Age of
        // X" becomes "Age%20of%20X" instead of breaking the route.
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/capabilities"
        ForcesLog.d("FORCES: Meta: GET $url")
        return try {
            val data = client.get(url).body<MetaCapabilitiesDTO>()
            ForcesLog.d("FORCES: Meta: Capabilities for '$gameSystemName' — tournaments=${data.tournaments}, editions=${data.editions}")
            data
        } catch (e: Exception) {
            ForcesLog.d("FORCES: Meta: Capabilities lookup failed for '$gameSystemName' (${e.message}); assuming none")
            MetaCapabilitiesDTO(gameSystemName)
        }
    }

    override suspend fun getMetaReports(gameSystemName: String, countryCode: String?, startDate: String?, endDate: String?): List<BasicGameSystemReportDTO> {
        // Only the unfiltered call (no date range) is cached; windowed callers always fetch fresh.
        val cacheKey = "$gameSystemName|$countryCode"
        // Both bounds must be absent; a call with only startDate or only endDate still skips the
        // cache. A null countryCode is interpolated as "null", giving a key such as "Game|null"
        // that is distinct from "Game|US".
        if (startDate == null && endDate == null) {
            cached(reportsCache, cacheKey)?.let {
                ForcesLog.d("FORCES: Meta: Serving reports from cache ($cacheKey)")
                return it
            }
        }
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/reports"
        ForcesLog.d("FORCES: Meta: GET $url (country=$countryCode, start=$startDate, end=$endDate)")
        val response = client.get(url) {
            // Each filter is added to the query string only when supplied, so a null value
            // produces no parameter at all.
            countryCode?.let { parameter("countryCode", it) }
            startDate?.let { parameter("startDate", it) }
            endDate?.let { parameter("endDate", it) }
        }
        ForcesLog.d("FORCES: Meta: Response status=${response.status} for '$gameSystemName'")
        // The body is decoded as an array and copied into a List, so the cache holds the same list
        // instance that is returned to callers.
        val data = response.body<Array<BasicGameSystemReportDTO>>().toList()
        ForcesLog.d("FORCES: Meta: Parsed ${data.size} reports for '$gameSystemName'")
        // The same condition as the lookup, so a date-windowed result never overwrites the
        // unfiltered entry for this key.
        if (startDate == null && endDate == null) {
            reportsCache[cacheKey] = Clock.System.now().toEpochMilliseconds() to data
        }
        return data
    }

    /**
     * Not cached. The faction type is escaped and used as a second path segment, while detachment
     * and the dates stay optional query parameters.
     */
    override suspend fun getArmyReport(gameSystemName: String, type: String, detachment: String?, startDate: String?, endDate: String?): BasicGameSystemTypeReportDTO {
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/${type.encodeURLPathPart()}/reports"
        ForcesLog.d("FORCES: Meta: GET $url (detachment=$detachment, start=$startDate, end=$endDate)")
        val response = client.get(url) {
            detachment?.let { parameter("detachment", it) }
            startDate?.let { parameter("startDate", it) }
            endDate?.let { parameter("endDate", it) }
        }
        ForcesLog.d("FORCES: Meta: Army report response status=${response.status} for '$gameSystemName/$type'")
        return response.body<BasicGameSystemTypeReportDTO>()
    }

    override suspend fun getDetachments(gameSystemName: String, type: String?, unit: String?): FactionDetachmentsDTO {
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/detachments"
        ForcesLog.d("FORCES: Meta: GET $url (faction=$type, unit=$unit)")
        val response = client.get(url) {
            // The type argument is sent under the query name "faction".
            type?.let { parameter("faction", it) }
            unit?.let { parameter("unit", it) }
        }
        ForcesLog.d("FORCES: Meta: Detachments response status=${response.status} for '$gameSystemName/$type'")
        return response.body<FactionDetachmentsDTO>()
    }

    override suspend fun getUnitSynergies(gameSystemName: String, unitName: String): List<UnitPairingDTO> {
        // Both the game system and the unit name are escaped as separate path segments, so a unit
        // name containing "/" cannot add extra route levels.
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/synergies/${unitName.encodeURLPathPart()}"
        ForcesLog.d("FORCES: Meta: GET $url")
        val response = client.get(url)
        ForcesLog.d("FORCES: Meta: Synergies response status=${response.status} for '$unitName'")
        return response.body<Array<UnitPairingDTO>>().toList()
    }

    /**
     * Uncached, and decoded into the same DTO shape as getArmyReport.
     */
    override suspend fun getTopUnits(gameSystemName: String): BasicGameSystemTypeReportDTO {
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/top-units"
        ForcesLog.d("FORCES: Meta: GET $url")
        val response = client.get(url)
        ForcesLog.d("FORCES: Meta: Top units response status=${response.status} for '$gameSystemName'")
        return response.body<BasicGameSystemTypeReportDTO>()
    }

    override suspend fun getLinkAnalysis(
        gameSystemName: String,
        faction: String?,
        minCooccurrence: Int?,
        minUnitArmies: Int?,
        maxNodes: Int?,
    ): UnitGraphDTO {
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/link-analysis"
        ForcesLog.d("FORCES: Meta: GET $url (faction=$faction, minCooccurrence=$minCooccurrence, minUnitArmies=$minUnitArmies, maxNodes=$maxNodes)")
        // The Int thresholds are sent as their string form; a null threshold is omitted entirely
        // rather than sent as zero.
        val response = client.get(url) {
            faction?.let { parameter("faction", it) }
            minCooccurrence?.let { parameter("minCooccurrence", it) }
            minUnitArmies?.let { parameter("minUnitArmies", it) }
            maxNodes?.let { parameter("maxNodes", it) }
        }
        val data = response.body<UnitGraphDTO>()
        // The log line appends " / faction" only when a faction filter was given.
        ForcesLog.d("FORCES: Meta: Graph for '$gameSystemName'${if (faction != null) " / $faction" else ""} — ${data.nodes.size} nodes, ${data.edges.size} edges, ${data.communities.size} clusters, ${data.totalArmiesAnalyzed} armies")
        return data
    }

    override suspend fun getTimeline(gameSystemName: String): MetaTimelineDTO {
        // The timeline cache is keyed by game system alone, because this endpoint takes no
        // filters.
        cached(timelineCache, gameSystemName)?.let {
            ForcesLog.d("FORCES: Meta: Serving timeline from cache ($gameSystemName)")
            return it
        }
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/timeline"
        ForcesLog.d("FORCES: Meta: GET $url")
        val response = client.get(url)
        val data = response.body<MetaTimelineDTO>()
        ForcesLog.d("FORCES: Meta: Timeline for '$gameSystemName' — ${data.months.size} months, ${data.milestones.size} milestones, ${data.hotUnits.size} rising")
        // The timestamp is taken after the response is parsed, so the five-minute window starts
        // when the data arrived, not when the request began.
        timelineCache[gameSystemName] = Clock.System.now().toEpochMilliseconds() to data
        return data
    }

    override suspend fun getCountries(gameSystemName: String): List<MetaCountryStatDTO> {
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/countries"
        ForcesLog.d("FORCES: Meta: GET $url")
        val response = client.get(url)
        // Decoded directly as a List, unlike the Array-then-toList pattern used for reports and
        // synergies. The result is not cached.
        val data = response.body<List<MetaCountryStatDTO>>()
        ForcesLog.d("FORCES: Meta: ${data.size} regions for '$gameSystemName'")
        return data
    }

    override suspend fun getOverview(gameSystemName: String): MetaOverviewDTO {
        // Follows the same read-through pattern as getTimeline, but uses its own map, so the two
        // endpoints expire independently.
        cached(overviewCache, gameSystemName)?.let {
            ForcesLog.d("FORCES: Meta: Serving overview from cache ($gameSystemName)")
            return it
        }
        val url = "$baseUrl/api/meta/${gameSystemName.encodeURLPathPart()}/overview"
        ForcesLog.d("FORCES: Meta: GET $url")
        val response = client.get(url)
        val data = response.body<MetaOverviewDTO>()
        // latestMilestone may be null; the safe call logs "null" rather than throwing.
        ForcesLog.d("FORCES: Meta: Overview for '$gameSystemName' — ${data.trendingUnits.size} trending, ${data.topSynergies.size} synergies, ${data.topCountries.size} countries, milestone=${data.latestMilestone?.name}")
        // Written only when body parsing succeeds; a failed request leaves any older expired entry
        // in place.
        overviewCache[gameSystemName] = Clock.System.now().toEpochMilliseconds() to data
        return data
    }
}
