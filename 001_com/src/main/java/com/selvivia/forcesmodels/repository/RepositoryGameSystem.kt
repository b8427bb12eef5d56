/*
 * Describes one game system file within a repository version, deriving a composite identifier and
 * picking a display name from a catalog alias, a stored name or the filename.
 */
package com.selvivia.forcesmodels.repository

import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import kotlinx.serialization.Serializable

@Serializable
data class RepositoryGameSystem (
    val repository : Repository,
    val version : RepositoryVersion,
    val gameSystemFilename : String,
    var gameSystemName : String? = null,
    var requiresForcesPro: Boolean = false
)
{
    fun getId() : String
    {
        return "${repository.id}_${repositoryFolder}_${version.name}_${gameSystemFilename.replace(".gst", "")}"
    }

    // Last path segment of the repository URL, accepting '/' or '\' separators
    private val repositoryFolder: String
        get() {
            val trimmed = repository.url.trimEnd('/')
            val afterSlash = trimmed.substringAfterLast('/')
            return afterSlash.substringAfterLast('\\')
        }

    val displayName: String get() {
        // The catalog name is used only for discovery-only aliases; otherwise the stored name
        // wins, then the filename without ".gst".
        return GameSystemCatalog.entryForGithubUrl(repository.githubUrl)
            ?.takeIf { it.gameSystem.isDiscoveryOnlyAlias }
            ?.displayName
            ?: gameSystemName
            ?: gameSystemFilename.replace(".gst", "")
    }
}
