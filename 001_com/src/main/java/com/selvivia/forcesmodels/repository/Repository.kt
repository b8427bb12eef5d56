package com.selvivia.forcesmodels.repository

import com.selvivia.forcescore.utils.VersionComparator
import kotlinx.serialization.Serializable

/**
 * Class representing repository metadata
 *
 * @property id id of referenced repository
 * @property name name of referenced repository
 * @property versions data about referenced repository-versions
 * @property latestGSTFilename filename of latest .gst file inside repository
 * @property hasMultipleGameSystems flag indicating whether repository supports multiple game systems
 */
@Serializable
data class Repository(
    var id: String,
    var name: String,
    val url: String,
    var versions: List<RepositoryVersion> = emptyList(),
    val latestGSTFilename: String = "",
    var hasMultipleGameSystems: Boolean = false,
    var lastUpdateCheck: Long? = null,
    var availableUpdateVersion: String? = null,
    var githubUrl: String? = null,
    var commitSha: String? = null,
    var lastUpdated: Long? = null,
    var publishedAt: Long? = null,
) : Comparable<Repository> {

    /**
     * Matches compareTo's order; the sort is stable, so equal names keep their list order.
     */
    companion object {
        /**
         * List operator extension for sorting list of repositories by name
         *
         * @return sorted list of repositories
         */
        fun List<Repository>.sortedByName() = sortedBy { it.name }
    }

    /**
     * Selector of repository version based on version string
     *
     * @return latest repository version
     */
    fun latestVersion(): RepositoryVersion? {
        // Picks the highest version by VersionComparator on names, not by list position; null when
        // versions is empty, and among equal names the first one listed wins.
        return versions.maxWithOrNull { version1, version2 ->
            VersionComparator.compare(version1.name, version2.name)
        }
    }

    /**
     * Override of default repository comparator function
     *
     * @param other other repository to compare with
     * @return compared name
     */
    override fun compareTo(other: Repository): Int {
        // Case-sensitive name order only, so repositories sharing a name compare as 0 even with
        // different ids; a sorted set keyed on this keeps just one.
        return this.name.compareTo(other.name)
    }
}
