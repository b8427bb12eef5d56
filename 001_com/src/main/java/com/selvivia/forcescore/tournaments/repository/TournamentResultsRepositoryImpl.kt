/*
 * Fetches tournament statistics from a remote HTTP API, one GET request per method, and
 * deserializes each JSON body into the matching DTO. Every non-null filter argument becomes a
 * query parameter of the same name, and a null one is left off the request. Only the faction list
 * is cached: results live in a map on the companion object, keyed by the filter combination, and
 * are reused for five minutes. Four single-faction endpoints share one generic helper that adds
 * the required faction parameter.
 */
package com.selvivia.forcescore.tournaments.repository

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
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

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse

import kotlin.time.Clock

/**
 * Each instance builds its own HTTP client, but all instances read and write the same
 * companion-level faction cache.
 */
class TournamentResultsRepositoryImpl : TournamentResultsRepository {

    /**
     * Created once per repository instance and reused for every request it makes.
     */
    private val client = createHttpClient()

    /**
     * Every endpoint URL is this base followed by /api/bcp/ and the endpoint segment.
     */
    private val baseUrl = "https://www.tabletop-stats.example"

    override suspend fun getFactions(
        gameSystem: String?,
        edition: String?,
        countryCode: String?,
        days: Int?
    ): List<BCPFactionStatDTO> {
        // Serve a recent cached result for the same filter combination.
        val cacheKey = "$gameSystem|$edition|$countryCode|$days"
        // A null argument is written as the text "null" in the key, so gameSystem "40k" with every
        // other filter null gives the key "40k|null|null|null".
        factionsCache[cacheKey]?.let { (cachedAt, factions) ->
            if (Clock.System.now().toEpochMilliseconds() - cachedAt < FACTIONS_CACHE_TTL_MS) {
                ForcesLog.d("FORCES: TournamentResults: Serving ${factions.size} factions from cache ($cacheKey)")
                // Because let is inline, this return leaves getFactions itself and skips the
                // network request.
                return factions
            }
        }

        val url = "$baseUrl/api/bcp/factions"
        ForcesLog.d("FORCES: TournamentResults: GET $url (gameSystem=$gameSystem, edition=$edition, countryCode=$countryCode, days=$days)")

        // Each filter is added only when it is non-null, so an absent argument sends no parameter
        // at all rather than an empty one.
        val response: HttpResponse = client.get(url) {
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
            countryCode?.let { parameter("countryCode", it) }
            days?.let { parameter("days", it) }
        }

        ForcesLog.d("FORCES: TournamentResults: Response status=${response.status}")

        // If deserialization throws, the exception propagates and nothing is written to the cache.
        val data: List<BCPFactionStatDTO> = response.body()
        ForcesLog.d("FORCES: TournamentResults: Parsed ${data.size} faction results")
        // The timestamp is taken after the body has been parsed, so the five-minute lifetime
        // counts from when the data arrived.
        factionsCache[cacheKey] = Clock.System.now().toEpochMilliseconds() to data
        return data
    }

    /**
     * This endpoint is not cached, so every call makes a request. country and countryCode are sent
     * independently, and both can be present at once.
     */
    override suspend fun getPodiums(
        gameSystem: String?,
        edition: String?,
        country: String?,
        days: Int?,
        countryCode: String?
    ): List<BCPPodiumDTO> {
        val url = "$baseUrl/api/bcp/podiums"
        ForcesLog.d("FORCES: TournamentResults: GET $url (gameSystem=$gameSystem, edition=$edition, country=$country, countryCode=$countryCode, days=$days)")

        val response: HttpResponse = client.get(url) {
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
            country?.let { parameter("country", it) }
            countryCode?.let { parameter("countryCode", it) }
            days?.let { parameter("days", it) }
        }

        ForcesLog.d("FORCES: TournamentResults: Response status=${response.status}")
        val data: List<BCPPodiumDTO> = response.body()
        ForcesLog.d("FORCES: TournamentResults: Parsed ${data.size} podium results")
        return data
    }

    /**
     * Countries can only be narrowed by game system and edition, with no time window.
     */
    override suspend fun getCountries(
        gameSystem: String?,
        edition: String?
    ): List<BCPCountryStatDTO> {
        val url = "$baseUrl/api/bcp/countries"
        ForcesLog.d("FORCES: TournamentResults: GET $url (gameSystem=$gameSystem, edition=$edition)")

        val response: HttpResponse = client.get(url) {
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
        }

        ForcesLog.d("FORCES: TournamentResults: Response status=${response.status}")
        val data: List<BCPCountryStatDTO> = response.body()
        ForcesLog.d("FORCES: TournamentResults: Parsed ${data.size} country results")
        return data
    }

    /**
     * Returns a single trends object rather than a list. Unlike the list endpoints, it logs the
     * hasEnoughData flag instead of the response status.
     */
    override suspend fun getMonthlyTrends(
        gameSystem: String?,
        edition: String?,
        countryCode: String?
    ): BCPMonthlyTrendsDTO {
        val url = "$baseUrl/api/bcp/monthly-trends"
        ForcesLog.d("FORCES: TournamentResults: GET $url (gameSystem=$gameSystem, edition=$edition, countryCode=$countryCode)")

        val response: HttpResponse = client.get(url) {
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
            countryCode?.let { parameter("countryCode", it) }
        }

        val data: BCPMonthlyTrendsDTO = response.body()
        ForcesLog.d("FORCES: TournamentResults: Monthly trends hasEnoughData=${data.hasEnoughData}")
        return data
    }

    /**
     * Logs how many months came back instead of the response status.
     */
    override suspend fun getPodiumsTimeline(
        gameSystem: String?,
        edition: String?,
        countryCode: String?
    ): BCPPodiumsTimelineDTO {
        val url = "$baseUrl/api/bcp/podiums-timeline"
        ForcesLog.d("FORCES: TournamentResults: GET $url (gameSystem=$gameSystem, edition=$edition, countryCode=$countryCode)")

        val response: HttpResponse = client.get(url) {
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
            countryCode?.let { parameter("countryCode", it) }
        }

        val data: BCPPodiumsTimelineDTO = response.body()
        ForcesLog.d("FORCES: TournamentResults: Podium timeline months=${data.months.size}")
        return data
    }

    /**
     * The DTO type passed to the helper is inferred from this function's declared return type.
     */
    override suspend fun getUnitInclusionQuadrant(
        faction: String,
        gameSystem: String?,
        edition: String?,
        days: Int?
    ): BCPUnitInclusionQuadrantDTO =
        factionScoped("unit-inclusion-quadrant", faction, gameSystem, edition, days)

    override suspend fun getPointsAllocation(
        faction: String,
        gameSystem: String?,
        edition: String?,
        days: Int?
    ): BCPPointsAllocationDTO =
        factionScoped("points-allocation", faction, gameSystem, edition, days)

    /**
     * This endpoint takes no time window, so days is always sent as null and no days parameter is
     * added.
     */
    override suspend fun getUnitMonthlyTrends(
        faction: String,
        gameSystem: String?,
        edition: String?
    ): BCPUnitMonthlyTrendsDTO =
        factionScoped("unit-monthly-trends", faction, gameSystem, edition, days = null)

    override suspend fun getSynergyValidation(
        faction: String,
        gameSystem: String?,
        edition: String?,
        days: Int?
    ): BCPSynergyValidationDTO =
        factionScoped("synergy-validation", faction, gameSystem, edition, days)

    /**
     * field is always sent. faction is optional here, unlike the factionScoped endpoints. The
     * debug line leaves out days, but days is still sent when it is non-null.
     */
    override suspend fun getTopSelections(
        field: String,
        faction: String?,
        gameSystem: String?,
        edition: String?,
        days: Int?
    ): List<BCPTopSelectionDTO> {
        val url = "$baseUrl/api/bcp/top-selections"
        ForcesLog.d("FORCES: TournamentResults: GET $url (field=$field, faction=$faction, gameSystem=$gameSystem, edition=$edition)")

        val response: HttpResponse = client.get(url) {
            parameter("field", field)
            faction?.let { parameter("faction", it) }
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
            days?.let { parameter("days", it) }
        }

        ForcesLog.d("FORCES: TournamentResults: Response status=${response.status}")
        val data: List<BCPTopSelectionDTO> = response.body()
        ForcesLog.d("FORCES: TournamentResults: Parsed ${data.size} '$field' selections")
        return data
    }

    /** Single-faction endpoints all share this contract: a required `faction` plus the
     *  optional game-system / edition / days narrowing. */
    private suspend inline fun <reified T> factionScoped(
        path: String,
        faction: String,
        gameSystem: String?,
        edition: String?,
        days: Int?
    ): T {
        // path is inserted as given, so callers pass a bare segment such as "points-allocation"
        // with no leading slash.
        val url = "$baseUrl/api/bcp/$path"
        ForcesLog.d("FORCES: TournamentResults: GET $url (faction=$faction, gameSystem=$gameSystem, edition=$edition, days=$days)")

        // faction is required and always sent. The remaining filters follow the same
        // send-when-non-null rule as the other endpoints.
        val response: HttpResponse = client.get(url) {
            parameter("faction", faction)
            gameSystem?.let { parameter("gameSystem", it) }
            edition?.let { parameter("edition", it) }
            days?.let { parameter("days", it) }
        }
        // Because T is reified and the function is inline, body() sees the concrete DTO type at
        // each call site. This helper logs neither the response status nor the result.
        return response.body()
    }

    /**
     * Shared by every instance of the repository, so cached factions outlive any single instance.
     */
    companion object {
        /** How long a cached faction list is served before it is fetched again. */
        private const val FACTIONS_CACHE_TTL_MS = 5 * 60 * 1000L
        /**
         * Each value pairs the fetch time in epoch milliseconds with the parsed list. Entries are
         * overwritten but never removed, so the map holds one entry for every distinct filter
         * combination requested.
         */
        private val factionsCache = mutableMapOf<String, Pair<Long, List<BCPFactionStatDTO>>>()
    }
}
