package com.selvivia.forcescore.thumbnails.usecases

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.thumbnails.ThumbnailFetchProgress
import com.selvivia.forcescore.thumbnails.ThumbnailFetchResult
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.thumbnails.download.ThumbnailDownloadService
import com.selvivia.forcescore.thumbnails.download.ThumbnailDownloadServiceImpl
import com.selvivia.forcescore.thumbnails.search.ThumbnailSearchQueryBuilder
import com.selvivia.forcescore.thumbnails.search.ThumbnailSearchService
import com.selvivia.forcescore.thumbnails.search.UnitSearchRequest
import com.selvivia.forcescore.utils.UUIDGenerator
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Use case for fetching NEW unit thumbnails.
 * Downloads images for units that don't have thumbnails yet.
 */
class FetchUnitThumbnailsUseCase(
    private val repository: UnitThumbnailRepository = UnitThumbnailRepositoryImpl(),
    private val searchService: ThumbnailSearchService,
    private val downloadService: ThumbnailDownloadService = ThumbnailDownloadServiceImpl()
) {
    companion object {
        /**
         * This is the total number of download attempts, not the number of retries after the first
         * one. With 2, a URL is tried at most twice.
         */
        private const val MAX_DOWNLOAD_RETRIES = 2
        private const val DOWNLOAD_DELAY_MS = 100L // Small delay between downloads
    }

    /**
     * Fetch thumbnails for units in the provided list.
     *
     * @param units List of units to fetch thumbnails for
     * @param gameSystemId The game system these units belong to
     * @param gameSystemName Human-readable game system name for search queries
     * @param onProgress Callback for progress updates
     * @return Result containing fetch summary
     */
    suspend operator fun invoke(
        units: List<UnitThumbnailRequest>,
        gameSystemId: String,
        gameSystemName: String,
        onProgress: (ThumbnailFetchProgress) -> Unit = {}
    ): Result<ThumbnailFetchResult> {
        // Duplicates are collapsed by normalized name, keeping the first request's catalogue name.
        // Any exception thrown inside this block, other than cancellation, is returned as
        // Result.failure instead of propagating to the caller.
        return try {
            // Get unique units to avoid duplicate processing
            val uniqueUnits = units
                .distinctBy { UnitThumbnail.normalizeName(it.unitName) }

            // Check which units are already fetched (skip them)
            val unfetchedNames = repository.getUnfetchedUnits(
                uniqueUnits.map { it.unitName },
                gameSystemId
            )

            // This match works only if getUnfetchedUnits returns normalized names, because each
            // request is compared through normalizeName.
            val unfetchedUnits = uniqueUnits.filter {
                UnitThumbnail.normalizeName(it.unitName) in unfetchedNames
            }

            // For example, 5 unique units with 3 unfetched gives alreadyCached = 2.
            val alreadyCached = uniqueUnits.size - unfetchedUnits.size
            var successfullyFetched = 0
            var notFound = 0
            var errors = 0
            var bonusCached = 0

            // Nothing is searched or saved in this case. One final progress update is still sent
            // with isActive false, so listeners can close their progress state.
            if (unfetchedUnits.isEmpty()) {
                onProgress(ThumbnailFetchProgress(0, 0, "", false))
                return Result.success(
                    ThumbnailFetchResult(
                        totalRequested = uniqueUnits.size,
                        alreadyCached = alreadyCached,
                        successfullyFetched = 0,
                        notFound = 0,
                        errors = 0
                    )
                )
            }

            // Report starting search phase
            onProgress(ThumbnailFetchProgress(0, unfetchedUnits.size, "Searching...", true))

            // Make a single batch search request for all units
            ForcesLog.d("[FetchThumbnails] Making batch search request for ${unfetchedUnits.size} units")
            val searchRequests = unfetchedUnits.map {
                UnitSearchRequest(it.unitName, it.catalogueName)
            }
            val batchSearchResult = searchService.searchForUnits(searchRequests, gameSystemName)

            // A failed batch search still returns Result.success. Every requested unit is stored
            // with ERROR status and counted in errors.
            if (batchSearchResult.isFailure) {
                ForcesLog.d("[FetchThumbnails] Batch search failed: ${batchSearchResult.exceptionOrNull()?.message}")
                // Save error status for all units that were searched
                unfetchedUnits.forEach { request ->
                    val thumbnail = UnitThumbnail(
                        id = UUIDGenerator.generateId(),
                        unitName = request.unitName,
                        normalizedName = UnitThumbnail.normalizeName(request.unitName),
                        gameSystemId = gameSystemId,
                        sourceUrl = null,
                        thumbnailData = null,
                        lastUpdated = Clock.System.now().toEpochMilliseconds(),
                        searchQuery = ThumbnailSearchQueryBuilder.buildQuery(
                            request.unitName, request.catalogueName, gameSystemName
                        ),
                        status = ThumbnailStatus.ERROR
                    )
                    repository.saveThumbnail(thumbnail)
                    errors++
                }
                return Result.success(
                    ThumbnailFetchResult(
                        totalRequested = uniqueUnits.size,
                        alreadyCached = alreadyCached,
                        successfullyFetched = 0,
                        notFound = 0,
                        errors = errors
                    )
                )
            }

            // This cannot throw, because the failure case returned above.
            val searchResults = batchSearchResult.getOrThrow()
            ForcesLog.d("[FetchThumbnails] Batch search returned ${searchResults.count { it.imageUrl != null }} results (including any catalogue-wide bonus units)")
            // Create a map of normalized unit name to search result, keeping only results with an image
            val resultsByNormalizedName = searchResults
                .filter { it.imageUrl != null }  // Only consider units that have images
                .associateBy { UnitThumbnail.normalizeName(it.unitName) }

            // Capture bonus catalogue units. The results may contain units that were not
            // requested. We keep only the non-requested results with imageUrl, dedupe by
            // normalized name, and intersect with getUnfetchedUnits so we don't re-download
            // units we already have.
            val requestedNormalizedNames = unfetchedUnits
                .map { UnitThumbnail.normalizeName(it.unitName) }
                .toSet()
            // These are results the service returned but nobody requested. Only those with an
            // image are kept, and at most one per normalized name.
            val bonusCandidates = searchResults
                .filter { it.imageUrl != null &&
                    UnitThumbnail.normalizeName(it.unitName) !in requestedNormalizedNames }
                .distinctBy { UnitThumbnail.normalizeName(it.unitName) }
            // The repository call is skipped when there are no bonus candidates.
            val bonusUnfetchedNames = if (bonusCandidates.isEmpty()) {
                emptySet<String>()
            } else {
                repository.getUnfetchedUnits(
                    bonusCandidates.map { it.unitName },
                    gameSystemId
                ).toSet()
            }
            // Bonus units already in the repository are dropped here, so they are not downloaded
            // again.
            val bonusToDownload = bonusCandidates
                .filter { UnitThumbnail.normalizeName(it.unitName) in bonusUnfetchedNames }

            ForcesLog.d("[FetchThumbnails] ${bonusCandidates.size} bonus units returned, ${bonusToDownload.size} genuinely new (rest already cached)")

            // Now process each unit: download image and cache
            // Unified loop: requested units first, then any new bonus units.
            // Bonus units do not increment the user-facing notFound/successfullyFetched counters;
            // they use a separate bonusCached counter.
            val downloadItems: List<DownloadItem> =
                unfetchedUnits.map { request ->
                    val result = resultsByNormalizedName[UnitThumbnail.normalizeName(request.unitName)]
                    // A requested unit with no matching image result gets a null imageUrl and is
                    // later counted as notFound. If several results share a normalized name, the
                    // map keeps the last one.
                    DownloadItem(
                        unitName = request.unitName,
                        catalogueName = request.catalogueName,
                        imageUrl = result?.imageUrl,
                        isBonus = false
                    )
                } + bonusToDownload.map { bonus ->
                    DownloadItem(
                        unitName = bonus.unitName,
                        catalogueName = bonus.catalogueName,
                        imageUrl = bonus.imageUrl,
                        isBonus = true
                    )
                }

            // Progress is 1-based and runs over requested items plus bonus items. This total can
            // be larger than the count sent in the "Searching..." update.
            downloadItems.forEachIndexed { index, item ->
                onProgress(ThumbnailFetchProgress(
                    current = index + 1,
                    total = downloadItems.size,
                    currentUnitName = item.unitName,
                    isActive = true
                ))

                val normalizedName = UnitThumbnail.normalizeName(item.unitName)
                val searchQuery = ThumbnailSearchQueryBuilder.buildQuery(
                    item.unitName, item.catalogueName, gameSystemName
                )
                val imageUrl = item.imageUrl

                // A null thumbnail means nothing is saved for this item.
                val thumbnail = if (imageUrl == null) {
                    ForcesLog.d("[FetchThumbnails] No image URL for: ${item.unitName}")
                    // Bonus units with no image are simply skipped (not counted as NOT_FOUND).
                    if (!item.isBonus) notFound++
                    null
                } else {
                    // Download and resize image
                    val imageData = downloadWithRetries(imageUrl)

                    if (imageData != null) {
                        ForcesLog.d("[FetchThumbnails] Downloaded ${imageData.size} bytes for: ${item.unitName}")
                        // Bonus successes go only to bonusCached, so successfullyFetched stays
                        // within the requested units.
                        if (item.isBonus) bonusCached++ else successfullyFetched++
                        UnitThumbnail(
                            id = UUIDGenerator.generateId(),
                            unitName = item.unitName,
                            normalizedName = normalizedName,
                            gameSystemId = gameSystemId,
                            sourceUrl = imageUrl,
                            thumbnailData = imageData,
                            lastUpdated = Clock.System.now().toEpochMilliseconds(),
                            searchQuery = searchQuery,
                            status = ThumbnailStatus.FOUND
                        )
                    } else {
                        ForcesLog.d("[FetchThumbnails] Download failed for: ${item.unitName}")
                        // A failed bonus download is neither saved nor counted.
                        if (item.isBonus) {
                            null
                        } else {
                            errors++
                            UnitThumbnail(
                                id = UUIDGenerator.generateId(),
                                unitName = item.unitName,
                                normalizedName = normalizedName,
                                gameSystemId = gameSystemId,
                                sourceUrl = imageUrl,
                                thumbnailData = null,
                                lastUpdated = Clock.System.now().toEpochMilliseconds(),
                                searchQuery = searchQuery,
                                status = ThumbnailStatus.ERROR
                            )
                        }
                    }
                }

                // Each thumbnail is saved as soon as it is processed, so items finished before a
                // later exception stay stored.
                thumbnail?.let { repository.saveThumbnail(it) }

                // Small delay between downloads
                if (index < downloadItems.size - 1) {
                    // The delay runs only between items. For example, 3 items get 2 delays of
                    // DOWNLOAD_DELAY_MS.
                    delay(DOWNLOAD_DELAY_MS)
                }
            }

            // Final progress update
            onProgress(ThumbnailFetchProgress(
                current = downloadItems.size,
                total = downloadItems.size,
                currentUnitName = "",
                isActive = false
            ))

            // totalRequested counts only unique requested units. Bonus units appear only in
            // bonusCached.
            Result.success(
                ThumbnailFetchResult(
                    totalRequested = uniqueUnits.size,
                    alreadyCached = alreadyCached,
                    successfullyFetched = successfullyFetched,
                    notFound = notFound,
                    errors = errors,
                    bonusCached = bonusCached
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ForcesLog.d("[FetchThumbnails] Exception: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Returns the downloaded bytes, or null once every attempt has failed. A failed Result and a
     * thrown exception (other than cancellation) are both logged and treated as a failed attempt.
     */
    private suspend fun downloadWithRetries(imageUrl: String): ByteArray? {
        repeat(MAX_DOWNLOAD_RETRIES) { attempt ->
            ForcesLog.d("[FetchThumbnails] Download attempt ${attempt + 1}/$MAX_DOWNLOAD_RETRIES for: $imageUrl")
            try {
                val downloadResult = downloadService.downloadAndResize(imageUrl)

                if (downloadResult.isSuccess) {
                    // This is a non-local return from the inline repeat, so it ends the function
                    // on the first success. getOrThrow cannot throw here after the isSuccess
                    // check.
                    return downloadResult.getOrThrow()
                } else {
                    ForcesLog.d("[FetchThumbnails] Download failed: ${downloadResult.exceptionOrNull()?.message}")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ForcesLog.d("[FetchThumbnails] Download exception: ${e.message}")
            }

            // Wait before retry
            if (attempt < MAX_DOWNLOAD_RETRIES - 1) {
                // The wait happens only between attempts, never after the last one.
                delay(DOWNLOAD_DELAY_MS)
            }
        }
        return null
    }
}
