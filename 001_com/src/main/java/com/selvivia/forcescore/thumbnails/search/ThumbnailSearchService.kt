package com.selvivia.forcescore.thumbnails.search

/**
 * One Result covers the whole batch, so a failure applies to every request together.
 */
interface ThumbnailSearchService {
    /**
     * Searches thumbnails for each unit.
     * @param requests List of unit names and optional catalogue names to search for.
     * @param gameSystemName Name of the game system (e.g., "Warhammer 40,000 10th Edition").
     */
    suspend fun searchForUnits(requests: List<UnitSearchRequest>, gameSystemName: String): Result<List<ThumbnailSearchResult>>
}
