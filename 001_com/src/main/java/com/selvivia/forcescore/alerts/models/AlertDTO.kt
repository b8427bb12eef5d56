/*
 * Holds one alert's data as a serializable record in which every field except name may be null.
 */
package com.selvivia.forcescore.alerts.models

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, name must be present in decoded input, while the other fields may be
 * missing and then become null.
 */
@Serializable
data class AlertDTO(
    val id: String? = null,
    val name: String,
    val value: String? = null,
    val latestTitle: String? = null,
    val latestURL: String? = null,
    val group: String? = null,
    val dateLastUpdated: String? = null,
    val thumbnailURL: String? = null,
    val headerImageURL: String? = null,
    val steamGameURL: String? = null,
    val rssURL: String? = null,
    val keywords: List<String>? = null,
    val relatedGameSystems: List<String>? = null,
    val repositoryURL: String? = null,
)
