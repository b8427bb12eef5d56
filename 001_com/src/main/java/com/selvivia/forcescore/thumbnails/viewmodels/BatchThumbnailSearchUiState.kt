package com.selvivia.forcescore.thumbnails.viewmodels

import com.selvivia.forcescore.thumbnails.ThumbnailFetchResult

/**
 * The defaults describe the idle state: not searching, no progress, no result and no error.
 */
data class BatchThumbnailSearchUiState(
    val isSearching: Boolean = false,
    val currentProgress: Float = 0f,
    val currentUnitIndex: Int = 0,
    val currentUnitName: String = "",
    val totalUnits: Int = 0,
    val result: ThumbnailFetchResult? = null,
    val errorMessage: String? = null
)
