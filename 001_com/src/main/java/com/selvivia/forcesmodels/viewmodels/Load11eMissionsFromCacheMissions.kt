package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.missions.W40k11eMissionsCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assigned after withContext returns, so the write happens back on the calling coroutine's
 * context.
 */
internal suspend fun UnifiedMissionsViewModel.load11eMissionsFromCache() {
    // Read the cached missions off the main thread
    val missions = withContext(Dispatchers.IO) { W40k11eMissionsCache.loadCached() }
    _w40k11eMissions.value = missions
}
