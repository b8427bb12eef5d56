/*
 * Puts a unit-thumbnail cache behind the repository interface. Each unit-name parameter is
 * normalized with UnitThumbnail.normalizeName before it reaches the cache. Batch reads and the
 * observed flow return maps keyed by normalized name, so callers must normalize their own keys to
 * look results up. Writes, deletes, clears and counts pass straight through to the cache. The only
 * decision logic picks which units still need fetching and lets failed entries be retried after a
 * cooldown.
 */
package com.selvivia.forcescore.thumbnails

import com.selvivia.forcescore.thumbnails.cache.UnitThumbnailCache
import com.selvivia.forcescore.thumbnails.cache.UnitThumbnailCacheImpl

import kotlin.time.Clock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of [UnitThumbnailRepository] that uses [UnitThumbnailCache]
 * for local persistence.
 *
 * @param cache The thumbnail cache for local persistence
 */
class UnitThumbnailRepositoryImpl(
    private val cache: UnitThumbnailCache = UnitThumbnailCacheImpl()
) : UnitThumbnailRepository {

    companion object {
        /** Time after which to retry fetching failed units (3 days) */
        private const val ERROR_RETRY_COOLDOWN_MS = 3 * 24 * 60 * 60 * 1000L
    }

    override suspend fun getThumbnail(unitName: String, gameSystemId: String): UnitThumbnail? {
        val normalizedName = UnitThumbnail.normalizeName(unitName)
        return cache.get(normalizedName, gameSystemId)
    }

    override suspend fun getThumbnailsForRoster(
        unitNames: List<String>,
        gameSystemId: String
    ): Map<String, UnitThumbnail> {
        // Duplicates collapse after normalizing, so a unit listed twice in a roster is looked up
        // once; units with no cached entry are simply absent from the map.
        val normalizedNames = unitNames.map { UnitThumbnail.normalizeName(it) }.distinct()
        val thumbnails = cache.getAll(normalizedNames, gameSystemId)
        return thumbnails.associateBy { it.normalizedName }
    }

    override suspend fun saveThumbnail(thumbnail: UnitThumbnail) {
        cache.save(thumbnail)
    }

    override suspend fun saveThumbnails(thumbnails: List<UnitThumbnail>) {
        cache.saveAll(thumbnails)
    }

    override suspend fun deleteThumbnail(id: String) {
        cache.delete(id)
    }

    override suspend fun clearAllThumbnails() {
        cache.clear()
    }

    override suspend fun clearNonUserProvidedThumbnails() {
        cache.clearNonUserProvided()
    }

    /**
     * Returns normalized names, not the caller's original spellings, in first-appearance order.
     */
    override suspend fun getUnfetchedUnits(unitNames: List<String>, gameSystemId: String): List<String> {
        val normalizedNames = unitNames.map { UnitThumbnail.normalizeName(it) }.distinct()
        val cachedThumbnails = cache.getAll(normalizedNames, gameSystemId)
        val now = Clock.System.now().toEpochMilliseconds()

        // Get units that should NOT be fetched again
        val cachedNames = cachedThumbnails
            .filter { thumbnail ->
                when (thumbnail.status) {
                    // For ERROR status, only consider it "cached" if it's within the cooldown period
                    // After cooldown, we should retry fetching
                    ThumbnailStatus.ERROR -> {
                        // The value is compared with epoch milliseconds. An error saved two days
                        // ago gives 172,800,000 < 259,200,000, so the unit is skipped; after four
                        // days it is returned again.
                        val timeSinceError = now - thumbnail.lastUpdated
                        timeSinceError < ERROR_RETRY_COOLDOWN_MS
                    }
                    // Any other status - don't refetch
                    else -> true
                }
            }
            .map { it.normalizedName }
            .toSet()
        // Names with no cached row at all fall through here and are reported as unfetched.
        return normalizedNames.filter { it !in cachedNames }
    }

    override fun observeThumbnailsForUnits(unitNames: List<String>, gameSystemId: String): Flow<Map<String, UnitThumbnail>> {
        val normalizedNames = unitNames.map { UnitThumbnail.normalizeName(it) }.distinct()
        // Each cache emission is re-keyed, so every update delivers a fresh full map.
        return cache.observe(normalizedNames, gameSystemId).map { thumbnails ->
            thumbnails.associateBy { it.normalizedName }
        }
    }

    override suspend fun getCachedCount(): Int {
        return cache.count()
    }

    override suspend fun getEstimatedCacheSize(): Long {
        return cache.estimateCacheSize()
    }

    override suspend fun getUserProvidedCount(): Int {
        return cache.countUserProvided()
    }
}
