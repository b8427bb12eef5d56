/*
 * Snapshot of a batch thumbnail search: progress, counts, current unit, fetch result and error
 * message, with defaults describing a search that hasn't started.
 */
package com.selvivia.forcescore.thumbnails.viewmodels

import com.selvivia.forcescore.thumbnails.ThumbnailFetchResult

data class BatchThumbnailSearchUiState(
    val isSearching: Boolean = false,
    val progress: Float = 0f,
    val current: Int = 0,
    val currentUnitName: String = "",
    val total: Int = 0,
    val result: ThumbnailFetchResult? = null,
    val errorMessage: String? = null
)
