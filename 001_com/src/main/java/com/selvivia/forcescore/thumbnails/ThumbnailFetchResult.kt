/*
 * Summary counts from a thumbnail fetch run, with bonusCached defaulting to zero when not
 * supplied.
 */
package com.selvivia.forcescore.thumbnails

data class ThumbnailFetchResult(
    val totalRequested: Int,
    val alreadyCached: Int,
    val successfullyFetched: Int,
    val notFound: Int,
    val errors: Int,
    val bonusCached: Int = 0,
)
