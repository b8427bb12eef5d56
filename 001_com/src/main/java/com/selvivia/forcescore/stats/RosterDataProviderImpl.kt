package com.selvivia.forcescore.stats

// JVM implementation: delegates to SharedRosterDataProvider backed by JvmRosterFileContentProvider
class RosterDataProviderImpl : RosterDataProvider {
    /**
     * Each instance builds its own delegate and JVM file content provider; nothing is shared
     * between instances.
     */
    private val delegate = SharedRosterDataProvider(JvmRosterFileContentProvider())

    override suspend fun getAllRosterSummaries(): List<RosterSummary> =
        delegate.getAllRosterSummaries()
}
