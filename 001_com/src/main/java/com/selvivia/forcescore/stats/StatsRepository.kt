package com.selvivia.forcescore.stats

/**
 * Repository interface for stats operations.
 *
 * Provides methods for computing, storing, and retrieving computed stats.
 */
interface StatsRepository {
    /** Returns true if the cache is stale and needs recomputation. */
    suspend fun isStale(): Boolean

    /** Compute all stats from the provider's data and store results. */
    suspend fun computeAndStore(provider: RosterDataProvider)

    /** Retrieve the cached computed stats, or null if none exist. */
    suspend fun getComputedStats(): ComputedStats?

    /** Clear all computed stats. */
    suspend fun clearAllStats()
}
