package com.selvivia.forcesmodels.network

import com.selvivia.forcescore.repository.getSharedHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet

/**
 * Network service for fetching suggestions from the meta API.
 * Endpoints:
 *   GET /api/meta/{game}/synergies-multi?units=A,B*2&limit=5
 *   GET /api/meta/{game}/unit-loadouts?unitName=X
 */
class SynergiesNetworkService {

    companion object {
        const val FORCES_BASE_URL: String = "https://www.meta-service.example/api/meta"
    }

    /**
     * The getter calls getSharedHttpClient() on every access, so this service never keeps a client
     * of its own.
     */
    private val httpClient: HttpClient get() = getSharedHttpClient()

    /**
     * Fetches top suggestions for a list of units.
     * @param gameSystemName game system path segment
     * @param unitCounts map of unitName -> count (e.g. {"Intercessor": 3, "Tactical": 2})
     * @param limit max number of suggestions to return
     */
    suspend fun fetchSuggestions(
        gameSystemName: String,
        unitCounts: Map<String, Int>,
        limit: Int = 5
    ): List<MultiUnitSuggestion> {
        // Sorting by name makes the same units always give the same query, whatever the map's
        // order. A count of 1 or less, including 0 or negatives, sends the bare name. Example:
        // {"Tactical": 2, "Intercessor": 3} becomes "Intercessor*3,Tactical*2".
        val unitsParam = unitCounts.entries
            .sortedBy { it.key }
            .joinToString(",") { (name, count) ->
                if (count <= 1) name else "$name*$count"
            }

        val response = httpClient.prepareGet("$FORCES_BASE_URL/$gameSystemName/synergies-multi") {
            parameter("units", unitsParam)
            parameter("limit", limit.toString())
        }.execute()
        return response.body<List<MultiUnitSuggestion>>()
    }

    /**
     * Fetches recommended loadout patterns for a single unit.
     * @param gameSystemName game system path segment
     */
    suspend fun fetchUnitLoadoutSuggestions(
        gameSystemName: String,
        unitName: String
    ): UnitLoadoutSuggestions {
        val response = httpClient.prepareGet("$FORCES_BASE_URL/$gameSystemName/unit-loadouts") {
            parameter("unitName", unitName)
        }.execute()
        return response.body<UnitLoadoutSuggestions>()
    }
}
