package com.selvivia.forcesmodels.repository

import kotlinx.serialization.Serializable

/**
 * Both filename fields have defaults, so serialized data may carry either one, both or neither.
 */
@Serializable
data class RepositoryVersion (
    val name: String,
    val gameSystemFilename: String = "",
    val gameSystemFilenames: List<String> = emptyList()
) {

    // Get the ID for this version, equal to the name
    val id: String
        get() {
            return name
        }

    /**
     * Return every game system filename for this version. Prefer the explicit
     * gameSystemFilenames list, falling back to the single gameSystemFilename
     * when the list is empty, and to an empty list when neither is set.
     */
    val allGameSystemFilenames: List<String>
        get() = when {
            // When both fields are set, the list wins and gameSystemFilename is ignored rather
            // than merged.
            gameSystemFilenames.isNotEmpty() -> gameSystemFilenames
            gameSystemFilename.isNotEmpty() -> listOf(gameSystemFilename)
            else -> emptyList()
        }

}
