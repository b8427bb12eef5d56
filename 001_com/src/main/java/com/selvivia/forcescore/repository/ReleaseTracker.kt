package com.selvivia.forcescore.repository

import com.selvivia.forcescore.utils.VersionComparator

/** Decides whether an installed game system is behind its remote branch or release. */
object ReleaseTracker {
    /** Any difference from the stored commit counts as new commits; no stored commit means none. */
    fun hasNewCommits(storedSha: String?, latestSha: String): Boolean =
        !storedSha.isNullOrBlank() && storedSha != latestSha

    fun isNewVersionAvailable(currentVersion: String, latestVersion: String): Boolean =
        VersionComparator.isNewer(currentVersion, latestVersion)
}
