package com.selvivia.forcescore.thumbnails

/**
 * Status of a unit's thumbnail fetch operation.
 */
enum class ThumbnailStatus {
    /** Initial state, or fetch in progress */
    PENDING,
    /** Image found */
    FOUND,
    /** Search completed but no image available */
    NOT_FOUND,
    /** Fetch failed with error */
    ERROR
}
