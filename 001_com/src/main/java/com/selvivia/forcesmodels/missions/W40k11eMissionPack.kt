package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the Warhammer 40,000 11th Edition mission pack; changes are emitted on
 * [changes].
 *
 * The pack is "downloaded" when both the `11th-missions` and `11th-layouts`
 * caches are present.
 */
object W40k11eMissionPack {
    /**
     * This is a counter rather than a flag because StateFlow drops a value equal to the current
     * one; each bump reaches observers.
     */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes

    /**
     * Both caches need a last-updated time; one alone is not downloaded.
     */
    fun isDownloaded(store: GameDatacardsStore = GameDatacardsStore()): Boolean =
        store.lastUpdated("11th-missions") != null &&
            store.lastUpdated("11th-layouts") != null

    @NativeCoroutines
    fun observeChanges(): Flow<Int> = _changes

    /** Bumps the change counter so observers can rebuild. */
    fun markChanged() { _changes.value = _changes.value + 1 }
}
