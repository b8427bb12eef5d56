/*
 * Serializable image search hit where only the full image URL is required and the other fields may
 * be absent.
 */
package com.selvivia.forcescore.thumbnails

import kotlinx.serialization.Serializable

@Serializable
data class ImageSearchResult(
    val imageUrl: String,
    val thumbnailUrl: String? = null,
    val sourcePageUrl: String? = null,
    val title: String? = null,
)
