package com.selvivia.forcescore.rosters

import java.io.File

data class SyncedRoster(
    val summary: SyncedRosterSummaryDTO,
    /** Local copy on disk. Null means the roster is in the cloud but not yet downloaded. */
    val localFile: File?,
    val isOutOfSync: Boolean = false,
    val isStale: Boolean = false
) {
    /**
     * Checks only that localFile is set, not that the file exists on disk.
     */
    val isDownloaded: Boolean get() = localFile != null
}
