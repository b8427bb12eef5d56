/*
 * Holds one repository entry's metadata as an immutable value that kotlinx.serialization can
 * encode and decode.
 */
package com.selvivia.forcescore.repository

import kotlinx.serialization.Serializable

/**
 * Properties without defaults, such as indexUrl and version, must be present in decoded input, or
 * decoding throws.
 */
@Serializable
data class RepositoryDTO (
    val archived: Boolean,
    val battleScribeVersion: String = "",
    val bugTrackerUrl: String = "",
    val description: String,
    val feedUrl: String = "",
    val githubUrl: String = "",
    val indexUrl: String,
    val lastUpdated: String,
    val lastUpdateDescription: String = "",
    val name: String,
    val reportBugUrl: String = "",
    val repositoryUrl: String = "",
    val version: String
)
