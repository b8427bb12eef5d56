package com.selvivia.forcescore.stats

/**
 * Platform-agnostic interface for reading raw XML content from saved roster files.
 */
interface RosterFileContentProvider {
    /**
     * Each entry pairs a saved roster's filename with its raw XML text.
     */
    suspend fun getAllRosterFileContents(): List<RosterFileContent>
}
