package com.selvivia.forcescore.thumbnails.search

/**
 * Result of a thumbnail search
 */
data class ThumbnailSearchResult(
    val unitName: String,
    val catalogueName: String?,
    val imageUrl: String?
)
