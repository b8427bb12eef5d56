/*
 * Holds a serializable record with a name, description, version, several links and a list of
 * RepositoryDTO entries.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, while the rest, including
 * repositories, are required.
 */
@Serializable
data class BattleScribeDataDTO(
    val battleScribeVersion: String,

    val description: String,
    val discordUrl: String,
    val facebookUrl: String = "",
    val feedUrl: String = "",
    val githubUrl: String = "",

    val name: String,
    val repositorySourceUrl: String = "",

    val twitterUrl: String = "",
    val websiteUrl: String,
    val repositories: List<RepositoryDTO>
)
