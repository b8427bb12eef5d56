package com.selvivia.forcescore.stats

/**
 * Platform-agnostic interface for reading roster summaries.
 */
interface RosterDataProvider {
    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun getAllRosterSummaries(): List<RosterSummary>
}
