/*
 * Fills the view model's faction, stratagem and detachment state from 11th-edition data, taken
 * from a serialized cache when allowed and otherwise downloaded and saved back. Cache reads,
 * decoding, fetching and saving run on Dispatchers.Default, while mapping and state updates happen
 * afterwards in the caller's context. The outer finally clears both loading flags on every exit
 * path.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.stratagems.GameDatacardsFactionFile
import com.selvivia.forcesmodels.stratagems.GameDatacardsMapper

import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * Loads 11th-edition stratagems from the game datacards service. Cache-first by
 * default; `forceRefresh = true` skips the cache and always downloads. Does nothing
 * when stratagems are already loaded and no refresh is forced.
 */
internal suspend fun StrategemsViewModel.loadGameDatacards11e(forceRefresh: Boolean) {
    try {
        // This early return still runs the outer finally, which sets both loading flags to false
        // even though they were never set to true.
        if (!forceRefresh && _stratagems.value.isNotEmpty()) return

        _isLoadingFactions.value = true
        _isLoadingStratagems.value = true
        _errorMessage.value = null

        try {
            // The second value of the pair is true only when the cache was decoded, and it becomes
            // _isUsingCache.
            val (factionFiles, fromCache) = withContext(Dispatchers.Default) {
                val cached = if (forceRefresh) null else gameDatacardsStore.load("11th")
                if (!forceRefresh && cached != null) {
                    try {
                        val files = gameDatacardsJson.decodeFromString(
                            ListSerializer(GameDatacardsFactionFile.serializer()),
                            cached
                        )
                        return@withContext files to true
                    } catch (_: Throwable) {
                        // Corrupt cache — fall through to the network as if it were absent.
                    }
                }

                // If the fetch fails, the exception leaves withContext and reaches the catch
                // below, so the previously published lists are left unchanged.
                val fresh = gameDatacardsService.fetchAll11e()
                try {
                    gameDatacardsStore.save(
                        "11th",
                        gameDatacardsJson.encodeToString(ListSerializer(GameDatacardsFactionFile.serializer()), fresh),
                        Clock.System.now().toEpochMilliseconds()
                    )
                } catch (_: Throwable) {
                    // Saving never fails the load.
                }
                fresh to false
            }

            val (factions, stratagems) = GameDatacardsMapper.toDisplayData(factionFiles)
            val detachments = GameDatacardsMapper.toDetachments(factionFiles)

            _factions.value = factions
            _stratagems.value = stratagems
            _detachments.value = detachments
            _hasFactionsData.value = factions.isNotEmpty()
            _hasStratagemsData.value = stratagems.isNotEmpty()
            _isUsingCache.value = fromCache
            // The timestamp is read back from the store rather than taken from the save above.
            _lastUpdateTime.value = relativeLastUpdated(gameDatacardsStore.lastUpdated("11th"))

            // An empty mapping result skips filtering and reports an error, while the has-data
            // flags above are already false.
            if (stratagems.isNotEmpty()) {
                applyFilters()
            } else {
                _errorMessage.value = "No stratagems found"
            }

        } catch (e: Exception) {
            _errorMessage.value = "Failed to load stratagems: ${e.message}"
            _hasFactionsData.value = false
            _hasStratagemsData.value = false
        }

    } finally {
        _isLoadingFactions.value = false
        _isLoadingStratagems.value = false
    }
}
