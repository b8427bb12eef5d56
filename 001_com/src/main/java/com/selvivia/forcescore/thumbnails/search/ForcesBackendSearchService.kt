/*
 * Sends a batch of unit thumbnail lookups to a backend search endpoint in a single JSON POST and
 * maps the reply back into ThumbnailSearchResult values. Every unit in the batch is tagged with
 * the same gameSystemName. An HTTP status other than 200 yields a successful empty list.
 * Exceptions other than cancellation yield Result.failure.
 */
package com.selvivia.forcescore.thumbnails.search

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.shared.ThumbnailSearchRequestDTO
import com.selvivia.shared.ThumbnailSearchResponseDTO
import com.selvivia.shared.ThumbnailUnitRequestDTO
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException

class ForcesBackendSearchService(private val httpClient: HttpClient, private val baseUrl: String = "https://thumbnails.example", private val appVersion: String) : ThumbnailSearchService {
    override suspend fun searchForUnits(requests: List<UnitSearchRequest>, gameSystemName: String): Result<List<ThumbnailSearchResult>> {
        return try {
            ForcesLog.d("[ForcesBackend] Batch searching for ${requests.size} units")

            // Convert UI requests to DTO requests
            val dtoRequests = requests.map { request ->
                ThumbnailUnitRequestDTO(
                    unitName = request.unitName,
                    catalogueName = request.catalogueName,
                    gameSystemName = gameSystemName
                )
            }

            // All units go in one body, so there is one HTTP call whatever the list size. An empty
            // requests list still sends a request, with an empty array.
            val requestBody = ThumbnailSearchRequestDTO(requests = dtoRequests)

            val response = httpClient.post("$baseUrl$SEARCH_ENDPOINT") {
                contentType(ContentType.Application.Json)
                // These headers tell the backend the calling platform and app version alongside
                // each search.
                header("x-platform", "android")
                header("x-app-version", appVersion)
                setBody(requestBody)
            }

            ForcesLog.d("[ForcesBackend] Response status: ${response.status}")

            // Only exactly 200 is parsed. Other 2xx codes, such as 204, fall through to the
            // empty-list branch.
            if (response.status == HttpStatusCode.OK) {
                val searchResponse = response.body<ThumbnailSearchResponseDTO>()
                ForcesLog.d("[ForcesBackend] Got ${searchResponse.results.size} results")

                // Convert DTO results to UI results
                val results = searchResponse.results.map { dto ->
                    ThumbnailSearchResult(
                        unitName = dto.unitName,
                        catalogueName = dto.catalogueName,
                        imageUrl = dto.imageUrl
                    )
                }

                Result.success(results)
            } else {
                ForcesLog.d("[ForcesBackend] Error response: ${response.status}")
                // Callers cannot tell a server error from "no matches" here. Only thrown
                // exceptions, such as network or parse errors, reach Result.failure.
                Result.success(emptyList()) // Return empty list for non-200 responses
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the catch below would
            // turn coroutine cancellation into Result.failure and the cancellation would not
            // propagate.
            throw e
        } catch (e: Exception) {
            ForcesLog.d("[ForcesBackend] Error: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    companion object {
        private const val SEARCH_ENDPOINT = "/api/images/search"
    }
}
